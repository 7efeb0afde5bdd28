package com.rentaren.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageManager2 {

	/*
	 * Public interface to call when this image is ready for update in UI.
	 */
	public interface UpdateListener {
		/*
		 * Signals that the image loaded from the given url, and the Bitmap
		 * specified, should be updated in the UI.
		 */
		public void updateImg(String url, Bitmap bitmap);
	}

	// Message type to send to image loader handler
	private static final int MSG_REQUEST = 1; // download image to cache
												// directory and update UI

	private static final int MSG_REPLY = 2; // update UI if not canceld

	private static final int MSG_STOP = 3; // quit the loader thread

	/*
	 * Class used to keep pairs of image URL/ImageView in the queue.
	 */
	class ImageRef {

		ImageView imageView;

		String url;

		String filePath;

		int resId;
		
		int width = 0;

		int height = 0;

		boolean isCircle = isCircleImage;

		ImageRef(ImageView imageView, String url, String filePath, int resId) {
			this.imageView = imageView;
			this.url = url;
			this.filePath = filePath;
			this.resId = resId;
		}

		ImageRef(ImageView imageView, String url, String filePath, int resId, int width, int height) {
			this.imageView = imageView;
			this.url = url;
			this.filePath = filePath;
			this.resId = resId;
			this.width = width;
			this.height = height;
		}
	}

	UpdateListener mListener;

	/*
	 * Singleton instance.
	 */
	private static ImageManager2 imageManager;

	/**
	 * Overwritten by every call to from, so it holds the most recent caller's context.
	 */
	private static Context mContext;

	/*
	 * Image queue used by this image manager.
	 */
	private Stack<ImageRef> mImageQueue = new Stack<ImageRef>();

	private Queue<ImageRef> mRequestQueue = new LinkedList<ImageRef>();

	/*
	 * Handler that uses only this thread message queue.
	 */
	private Handler mImageLoaderHandler;

	/*
	 * Boolean used to check if an image is being downloaded right now, or if it
	 * is idle.
	 */
	private boolean mImageLoaderIdle = true;

	/*
	 * Application instance, also used for its cache directory.
	 */
	private static BeaconApplication myapp;

	/*
	 * Handler that uses UI thread message queue.
	 */
	private Handler mImageManagerHandler = new Handler() {
		public void handleMessage(Message msg) {
			// mRequestQueue receives one entry per request sent, and replies arrive in that order,
			// so removing the head pairs this reply with its request.
			if (msg != null) {
				switch (msg.what) {
				case MSG_REPLY:
					ImageRef image = mRequestQueue.remove();
					if (image != null && image.imageView != null && image.imageView.getTag() != null) {
						if (image.url != null) {
							if (msg.obj instanceof Bitmap && msg.obj != null) {
								Bitmap bitmap = (Bitmap) msg.obj;
								// The tag holds the last URL asked for this view; a mismatch means
								// the view was reused and the late bitmap must not replace the
								// newer image.
								if (image.url.equals((String) image.imageView.getTag())) {
									if (bitmap != null) {
										setImageBitmap(image.imageView, bitmap, isFromNet, image.isCircle, image.url);
										isFromNet = false;
									}
								}
							}
						}
					}
					break;

				case MSG_STOP:

					break;

				default:

					break;
				}
			}

			// Runs for every message, including a null or failed result, so the loader always goes
			// idle and the next queued image is sent.
			mImageLoaderIdle = true;

			if (mImageLoaderHandler != null) {

				sendRequest();
			}
		}
	};

	private boolean isFromNet = true;
	private boolean isCircleImage = false;

	private ImageManager2(Context app) {

		// Retrieve the memory class of this device
		int memClass = ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// Capped at 32 MB, so the memory cache never exceeds 4 MB: 1024 * 1024 * 32 / 8 = 4194304
		// bytes.
		if (memClass > 32) {
			memClass = 32;
		}

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number
				// of items.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		File diskCacheDir = DiskLruCache.getDiskCacheDir(app, DISK_CACHE_SUBDIR);
		mDiskCache = DiskLruCache.openCache(app, diskCacheDir, DISK_CACHE_SIZE);
	}

	/*
	 * Retrieves an instance of this singleton to the caller.
	 */
	public static ImageManager2 from(Context context) {
		mContext = context;
		// The handlers are created on the caller's thread, and the UI handler must be bound to the
		// main looper.
		if (Looper.myLooper() != Looper.getMainLooper()) {

			throw new RuntimeException("Cannot instantiate outside UI thread.");
		}
		if (myapp == null) {
			myapp = ((BeaconApplication) (context.getApplicationContext()));
		}
		if (imageManager == null) {

			imageManager = new ImageManager2(myapp);
		}

		return imageManager;
	}

	/*
	 * Public access to display an image, after downloading Drawable from
	 * provided URL.
	 */
	public void displayImage(ImageView imageView, String url, int loadingResId, boolean isCircle) {
		isCircleImage = isCircle;
		this.displayImage(imageView, url, loadingResId);
		isCircleImage = false;
	}

	public void displayImage(ImageView imageView, String url, int loadingResId) {
		if (imageView != null) {
			// Returns early when the view already shows or awaits this URL, skipping the
			// placeholder reset.
			if (imageView.getTag() != null && imageView.getTag().toString().equals(url)) {
				return;
			}
			if (loadingResId >= 0) {
				imageView.setImageResource(loadingResId);
			}
			// A negative loadingResId leaves the view's current image; an empty or null URL shows
			// only the placeholder and clears the tag, so a pending download for the view is not
			// shown.
			if (url == null || url.equals("")) {
				imageView.setTag(null);
				return;
			}

			imageView.setTag(url);

			Bitmap d = mMemoryCache.get(url);
			if (d != null) {
				Log.i(Utils.TAG, "has url=" + url);
				setImageBitmap(imageView, d, false, isCircleImage, url);
			} else {
				String filePath = urlToFilePath(url);
				if (filePath != null) {
					queueImage(new ImageRef(imageView, url, filePath, loadingResId));
				}
			}
		}
	}

	public void displayImage(ImageView imageView, String url, int loadingResId, int width, int height) {
		if (imageView != null) {

			if (loadingResId >= 0) {
				imageView.setImageResource(loadingResId);
			}
			if (url == null || url.equals("")) {
				imageView.setTag(null);
				return;
			}

			imageView.setTag(url);

			// Sized images are keyed by URL plus width and height concatenated, e.g. "a.png" at
			// 100x50 gives "a.png10050"; the loader thread must build the same key.
			Bitmap d = mMemoryCache.get(url + width + height);

			if (d != null) {

				Log.i(Utils.TAG, "set image has url=" + url);
				setImageBitmap(imageView, d, false, isCircleImage, url);
			} else {
				String filePath = urlToFilePath(url);
				if (filePath != null) {
					queueImage(new ImageRef(imageView, url, filePath, loadingResId, width, height));
				}
			}
		}
	}

	/*
	 * Adds this ImageRef to the queue of images to download. Images are
	 * processed one at a time by a single image loader.
	 */
	public void queueImage(ImageRef ref) {
		// Drops pending requests for the same view so only its latest URL is loaded.
		Iterator<ImageRef> iter = mImageQueue.iterator();

		// Prevent the same ImageView from holding more than 1 urls.

		while (iter.hasNext()) {
			ImageRef pending = iter.next();

			if (pending.imageView == ref.imageView) {
				iter.remove();
			}
		}

		// The pending queue is a stack, so the most recently requested image is loaded first.
		mImageQueue.push(ref);

		sendRequest();
	}

	private void sendRequest() {
		if (mImageLoaderHandler == null) {

			// The loader thread is created lazily on first request and is never recreated while
			// the handler exists.
			HandlerThread thread = new HandlerThread("image_loader");

			thread.start();

			mImageLoaderHandler = new ImageLoaderHandler(thread.getLooper());
		}
		// If we do not already have an image being downloaded
		if (mImageLoaderIdle && mImageQueue.size() > 0) {
			ImageRef image = mImageQueue.pop();
			Message msg_request = mImageLoaderHandler.obtainMessage(MSG_REQUEST, image);
			mImageLoaderHandler.sendMessage(msg_request);

			mImageLoaderIdle = false;
			mRequestQueue.add(image);
		}
	}

	/*
	 * Handler class that uses the looper message loop to download images and
	 * queue them in the UI thread.
	 */
	class ImageLoaderHandler extends Handler {

		public ImageLoaderHandler(Looper looper) {

			super(looper);
		}

		public void handleMessage(Message msg) {

			if (msg != null) {
				switch (msg.what) {
				case MSG_REQUEST:

					Bitmap bitmap = null;
					if (msg.obj != null) {
						if (msg.obj instanceof ImageRef) {
							ImageRef ref = (ImageRef) msg.obj;
							String url = ref.url;
							if (url == null) {
								// Returning here sends no reply, so mImageLoaderIdle stays false
								// and no further images are loaded.
								return;
							}
							if (ref.width != 0 && ref.height != 0) {
								bitmap = mDiskCache.get(url + ref.width + ref.height);
							} else {
								bitmap = mDiskCache.get(url);
							}

							if (bitmap != null) {
								BeaconLog.i(Utils.TAG, "url22=" + url);
								if (ref.width != 0 && ref.height != 0) {
									if (mMemoryCache.get(url + ref.width + ref.height) == null) {
										mMemoryCache.put(url + ref.width + ref.height, bitmap);
									}
								} else {
									if (mMemoryCache.get(url) == null) {
										mMemoryCache.put(url, bitmap);
									}
								}

							} else {
								try {
									byte[] by = loadByteArrayFromNetwork(url);

									if (by != null) {
										BitmapFactory.Options opt = new BitmapFactory.Options();
										opt.inSampleSize = 1;
										opt.inPurgeable = true;
										opt.inInputShareable = true;
										// First decode reads only the dimensions so the sample
										// size can be chosen before any pixels are allocated.
										opt.inJustDecodeBounds = true;
										BitmapFactory.decodeByteArray(by, 0, by.length, opt);
										BeaconLog.i(Utils.TAG, "width=" + opt.outWidth + ",height=" + opt.outHeight);
										if (ref.width != 0 && ref.height != 0) {
											// Sized requests sample down toward width * height
											// pixels before the exact thumbnail crop below.
											opt.inSampleSize = computeInitialSampleSize(opt, -1, ref.width * ref.height);
										} else {
											if (mListener != null) {
												opt.inSampleSize = 1;

											} else {
												// Without a listener, full-size images are limited
												// to screen width times source height pixels,
												// effectively capping width at the screen width.
												opt.inSampleSize = computeInitialSampleSize(opt, -1, Utils.getScreen(mContext)[0]
														* opt.outHeight);
											}

										}

										opt.inJustDecodeBounds = false;
										BeaconLog.i(Utils.TAG, "opt.inSampleSize=" + opt.inSampleSize);

										Bitmap tBitmap = BitmapFactory.decodeByteArray(by, 0, by.length, opt);

										if (ref.width != 0 && ref.height != 0) {
											bitmap = ThumbnailUtils.extractThumbnail(tBitmap, ref.width, ref.height,
													ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
										} else {
											bitmap = tBitmap;
										}

										if (bitmap != null) {
											if (url != null) {
												if (ref.width != 0 && ref.height != 0) {
													mDiskCache.put(url + ref.width + ref.height, bitmap);
													mMemoryCache.put(url + ref.width + ref.height, bitmap);
												} else {
													mDiskCache.put(url, bitmap);
													mMemoryCache.put(url, bitmap);
												}

												// Tells the UI side to fade in the next image shown;
												// it is reset after one fade.
												isFromNet = true;
											}
										}
									}
								} catch (Exception e) {
									BeaconLog.i(Utils.TAG, "catch url=" + url + "," + e.toString());
								}
							}
						}
					}

					// A reply is always sent, with a null bitmap on failure, so the request queue
					// stays in step.
					if (mImageManagerHandler != null) {
						Message msg_reply = mImageManagerHandler.obtainMessage(MSG_REPLY, bitmap);

						mImageManagerHandler.sendMessage(msg_reply);
					}

					break;

				case MSG_STOP:

					Looper.myLooper().quit();

					break;

				default:

					break;
				}
			}
		}
	}

	/*
	 * Reads the whole stream into a byte array.
	 */
	public static final byte[] input2byte(InputStream inStream) throws IOException {
		ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
		byte[] buff = new byte[100];
		int rc = 0;
		// Reads in 100-byte chunks until read returns 0 or -1.
		while ((rc = inStream.read(buff, 0, 100)) > 0) {
			swapStream.write(buff, 0, rc);
		}
		return swapStream.toByteArray();
	}

	public int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			// Sizes up to 8 round up to a power of two, e.g. 5 gives 8; larger ones round up to a
			// multiple of 8, e.g. 13 gives 16.
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// -1 disables that limit. For a 2000x1000 image and 500000 max pixels, lowerBound =
		// ceil(sqrt(4)) = 2.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math
				.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		BeaconLog.i(Utils.TAG, "lowerBound=" + lowerBound + ",upperBound=" + upperBound);
		// When the bounds do not overlap, the pixel limit wins.
		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/*
	 * Sets a given image view with the Bitmap specified.
	 */
	private void setImageBitmap(ImageView imgView, Bitmap bitmap, boolean isTran, boolean isCircleImage, String url) {
		// Every registered URL that matches is reported to the listener, which is also told when
		// the image is shown here.
		if (imgUrlList.size() > 0) {
			if (mListener != null) {
				for (String parseUrl : imgUrlList) {
					if (url.equals(parseUrl)) {
						mListener.updateImg(url, bitmap);
					}
				}
			}

		}

		Log.i("headTop", "imgWidth=" + bitmap.getWidth() + ",imgHeight=" + bitmap.getHeight());
		if (isTran) {
			TransitionDrawable td = null;

			if (isCircleImage) {
				td = new TransitionDrawable(new Drawable[] { new ColorDrawable(android.R.color.transparent),
						new BitmapDrawable(Utils.createCircleImage(bitmap)) });
			} else {
				td = new TransitionDrawable(new Drawable[] { new ColorDrawable(android.R.color.transparent),
						new BitmapDrawable(bitmap) });
			}

			td.setCrossFadeEnabled(true);
			imgView.setImageDrawable(td);
			td.startTransition(300);
		} else {

			if (isCircleImage) {
				imgView.setImageBitmap(Utils.createCircleImage(bitmap));
			} else {

				imgView.setImageBitmap(bitmap);
			}
		}

		// The circle flag holds for one image only, so each circular display must pass isCircle
		// again.
		this.isCircleImage = false;
	}

	/*
	 * Loads the specified URL into input stream.
	 */
	private InputStream loadStreamFromNetwork(String url) {
		InputStream in = null;
		try {
			URL imageUrl = new URL(url);
			in = (InputStream) imageUrl.getContent();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return in;
	}

	private byte[] loadByteArrayFromNetwork(String url) {
		byte[] b = null;
		try {
			HttpResponse httpResponse;
			String imgUrl = Uri.decode(url);
			BeaconLog.i(Utils.TAG, "imgUrl = " + imgUrl);
			HttpGet httpGet = new HttpGet(imgUrl);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpResponse = httpClient.execute(httpGet);
			final HttpEntity httpEntity = httpResponse.getEntity();

			b = EntityUtils.toByteArray(httpEntity);
		} catch (Exception e) {
			b = null;
			BeaconLog.i(Utils.TAG, "imgUrl catch");
		}
		return b;
	}

	/*
	 * Creates the file path to store cached image.
	 * 
	 * The cached image filename is the md5 hash plus the extension of the file
	 * url.
	 */
	public String urlToFilePath(String url) {
		// Find the dot in the url (for file extension)
		int idx = url.lastIndexOf('.');
		// URLs without a dot get no path, and displayImage then never queues them.
		if (idx == -1) {

			// no extension part, don't cache the file
			return null;
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(myapp.getCacheDir().toString());
			sb.append('/');

			// compute the URL's md5. Technically, there is a small chance of
			// conflict.
			// Though it is not perfect, this method works for our purpose.

			sb.append(MD5.Md5(url));
			// Keeps everything after the last dot, which may include a query string.
			sb.append(url.substring(idx)); // keep extension

			return sb.toString();
		}
	}

	/*
	 * Clears the pending image queue.
	 */
	public void stop() {
		// Only unsent requests are dropped; an image already in flight still completes and is
		// shown.
		mImageQueue.clear();

	}

	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 50; // 50MB

	private static final String DISK_CACHE_SUBDIR = "thumbnails";

	public DiskLruCache mDiskCache;

	public LruCache<String, Bitmap> mMemoryCache;

	String strUrl = "";

	public void setResetCanvas(String url) {
		strUrl = url;
	}

	List<String> imgUrlList = new ArrayList<String>();

	public void clear() {
		imgUrlList.clear();
	}

	/**
	 * Every call adds a URL, but only the last listener is kept; clear empties the URL list but
	 * keeps the listener.
	 */
	public void setImgListener(String url, UpdateListener listener) {
		imgUrlList.add(url);
		mListener = listener;
	}

}
