package com.rentaren.beacon;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.utils.ImageManager2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Crops the picture at extra "path" to its centre square scaled to SIZE x SIZE and shows it. On
 * confirm it saves it as a PNG in the cache dir and returns RESULT_OK with the file's path in extra
 * "path"; back returns RESULT_CANCELED.
 */
public class CutImageActivity extends BaseActivity implements ITabButtonOnClickListener {

	private static final int SIZE = 200;
	private Bitmap mHead;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.cut_image_view);
		super.onCreate(savedInstanceState);
		mTabView.mTvTitle.setText(R.string.text_cut_image);
		mTabView.setmITabButtonOnClickListener(this);
		mHead = cut(getIntent().getStringExtra("path"));
		if (mHead == null) {
			MyToast.showText(R.string.text_cut_img_fail);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		((ImageView) findViewById(R.id.imgHead)).setImageBitmap(mHead);
	}

	/**
	 * Decodes the file, sampled down to no less than SIZE on its short side, and returns its
	 * centre square at SIZE x SIZE, or null when the file can't be read.
	 */
	private Bitmap cut(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int side = Math.min(opt.outWidth, opt.outHeight);
		// An unreadable or non-image file leaves the bounds zero or negative.
		if (side <= 0) {
			return null;
		}
		opt.inSampleSize = 1;
		// Picks the largest power of two that keeps the short side at SIZE or more. A 1000-pixel
		// short side gives 4 (250 pixels); 8 would give 125, below 200.
		while (side / (opt.inSampleSize * 2) >= SIZE) {
			opt.inSampleSize *= 2;
		}
		opt.inJustDecodeBounds = false;
		Bitmap src = BitmapFactory.decodeFile(path, opt);
		if (src == null) {
			return null;
		}
		// Measured again from the decoded bitmap, because the sampled size is not always the
		// bounds divided exactly.
		side = Math.min(src.getWidth(), src.getHeight());
		// The square is taken from the middle. For a 250 x 400 bitmap the crop starts at (0, 75).
		Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
		return Bitmap.createScaledBitmap(square, SIZE, SIZE, true);
	}

	public void onSave(View v) {
		File dir = getCacheDir();
		// Earlier crops are removed; each crop gets a new name, so no cached image of an old one
		// is shown for it.
		File[] old = dir.listFiles();
		if (old != null) {
			for (File f : old) {
				if (f.getName().startsWith("head_cut_")) {
					f.delete();
				}
			}
		}
		File file = new File(dir, "head_cut_" + System.currentTimeMillis() + ".png");
		try {
			OutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 is ignored.
			mHead.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			BeaconLog.e(Utils.TAG, "cut image: " + e.toString());
			MyToast.showText(R.string.text_cut_img_fail);
			return;
		}
		// The callers show the returned path through ImageManager2, which finds it here.
		ImageManager2.from(this).mMemoryCache.put(file.getAbsolutePath(), mHead);
		Intent data = new Intent();
		data.putExtra("path", file.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onLeftTabButtonClick() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onRightTabButtonClick() {
	}

	@Override
	public void onTitleClick() {
	}
}
