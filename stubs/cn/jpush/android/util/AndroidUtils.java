// Stand-in for the JPush SDK's AndroidUtils: the permission check CellInfoCollector calls.
package cn.jpush.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AndroidUtils {
	public static boolean hasPermission(Context context, String permission) {
		if (context == null || permission == null || permission.length() == 0) {
			return false;
		}
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
