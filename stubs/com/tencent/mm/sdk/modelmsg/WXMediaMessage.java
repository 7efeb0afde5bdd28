// Stand-in for the WeChat SDK's WXMediaMessage: a shared message and its media object.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {
	public interface IMediaObject {
	}

	final IMediaObject mediaObject;
	Bitmap thumbImage;
	public String title;
	public String description;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public void setThumbImage(Bitmap bitmap) {
		thumbImage = bitmap;
	}
}
