/*
 * Loads remote images into ImageViews. A cached bitmap is shown at once; a url that earlier gave
 * no input stream is skipped; otherwise an AsyncTask downloads the image, downsamples it to the
 * view's size, crops it to a circle and caches it. The url stored as a tag on each ImageView ties
 * the view to its latest request, and the task checks that tag in its constructor, in the
 * background and again before setting the image, so a reused view is not given an older image. The
 * cache and the blacklist are static and shared by every caller, and the cache is created on the
 * first load.
 */
package com.ixnovio.canwenetwork.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.ixnovio.canwenetwork.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteImageLoader {

	/**
	 * The ImageView tag stored under this resource id holds the url the view currently wants, and
	 * every check in the task compares against it.
	 */
	public static final int URL_KEY = R.id.icon;
	
	/**
	 * Shared by all views and tasks, created on the first loadImage call, and sized in kilobytes.
	 */
	private static LruCache<String, Bitmap> mMemoryCache;
	// written by the download tasks and read on the main thread, so access is synchronized
	private static Map<String, Void> mBlackList = Collections.synchronizedMap(new HashMap<String, Void>());

	/**
	 * One download for one url and view: it writes into the shared cache in the background and
	 * sets the view only on the main thread.
	 */
	private static class LoadImageTask extends AsyncTask<Void, Void, Void> {
		private String mUrl;
		private ImageView mImageView;

		public LoadImageTask(String url, ImageView imageView) {
			mUrl = url;
			mImageView = imageView;

			// loadImage sets the tag just before building the task, so this normally matches; a
			// mismatch cancels the task before it runs.
			final String strUrl = mImageView.getTag(URL_KEY).toString();
			if (!strUrl.equals(url)) {
                Logger.debug("Cancelling task from constructor");
				cancel(true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Checked again because the view may have been given another url while the task waited
			// in the queue, as happens with reused list rows.
			String tag = mImageView.getTag(URL_KEY).toString();
			if (!tag.equals(mUrl)) {
                Logger.debug("Cancelling task from doInBackground");
				cancel(true);
				return null;
			}
			if (!isCancelled()) {
				downloadAndScaleImage(mUrl, mImageView.getWidth(),
						mImageView.getHeight());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// The image is set only if the task was not cancelled, the view still wants this url,
			// and the bitmap is in the cache; a failed download or an evicted entry leaves the
			// view unchanged.
			if (!isCancelled() && mUrl.equals(mImageView.getTag(URL_KEY).toString())
					&& mImageView != null && mMemoryCache.get(mUrl) != null) {
                Logger.debug("Setting the shit outta that shit!!");
				mImageView.setImageBitmap(mMemoryCache.get(mUrl));
			} else {
                Logger.debug("Task was cancelled (onPostExecute)");
			}
		}
	}

	/**
	 * Must be called on the main thread, as AsyncTask.execute requires; the tag is set first so
	 * that any older task for this view sees the change and drops its result.
	 */
	public static void loadImage(String url, ImageView imageView, Context context) {
		// Set the url (key) for the associated imageView
		imageView.setTag(URL_KEY, url);

		if (mMemoryCache == null)
			initializeLruCache();

		// Try getting bitmap from memory cache
		if (mMemoryCache.get(url) != null) {
			imageView.setImageBitmap(mMemoryCache.get(url));
		} else if (mBlackList.containsKey(url)) {
			// Entries are only ever added to the blacklist, so a url that once gave no stream
			// stays skipped for the rest of the process.
			Logger.debug("Ignoring blacklist url");
		} else {
			new LoadImageTask(url, imageView).execute();
		}
	}

	private static void initializeLruCache() {
		// maxMemory is in bytes and LruCache sizes here in kilobytes, e.g. 64 MB heap gives 65536
		// KB and a cache of 8192 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// each bitmap counts its pixel bytes in kilobytes, rounded up, as the cache size is
				return (bitmap.getRowBytes() * bitmap.getHeight() + 1023) / 1024;
			}
		};
	}

	/**
	 * Runs on a background thread: a successful download ends in the cache, a missing stream ends
	 * in the blacklist, and any other exception is only logged, so the url is tried again on the
	 * next load.
	 */
	private static void downloadAndScaleImage(String url, int imgWidth, int imgHeight) {
		try {
			// Another task may have cached this url while this one waited.
			if (mMemoryCache.get(url) != null) {
				return;
			}

			URL iconURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) iconURL.openConnection();
			// Connecting and reading each wait up to 30 seconds before throwing; the exception is
			// logged below.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);

			InputStream is = null;
			// HttpURLConnection throws here for error responses such as 404, which leaves is null.
			try {
				is = conn.getInputStream();
			} catch (Exception e) {
			}

			// A url that gives no stream is blacklisted
			if (is != null) {
				ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                Logger.debug("" + is.available());
				byte[] buffer = new byte[1024];
				int len;
				// Reads to the end of the stream in 1 KB chunks; the whole image stays in memory
				// for the two decodes below.
				while ((len = is.read(buffer, 0, buffer.length)) != -1) {
					outstream.write(buffer, 0, len);
				}
				is.close();

				byte[] response = outstream.toByteArray();

                Logger.debug("downloaded: " + url + " with " + response.length + " bytes");

				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

				// The first pass reads only the width and height into bitmapOptions, without
				// allocating pixels.
				bitmapOptions.inJustDecodeBounds = true;

				BitmapFactory.decodeByteArray(response, 0, response.length,
						bitmapOptions);

				final int rawHeight = bitmapOptions.outHeight;

				int inSampleSize = 1;

				final int rawWidth = bitmapOptions.outWidth;

				// Downsampling happens only when the image is larger than a laid-out view; a view
				// not yet measured has width or height 0 and gets the full image. Example: 800x600
				// into 200x200 gives heightRatio 3 and widthRatio 4, so inSampleSize is 3.
				if ((rawHeight > imgHeight || rawWidth > imgWidth) && imgHeight > 0 && imgWidth > 0) {
					final int heightRatio = Math.round((float) rawHeight
							/ (float) imgHeight);
					final int widthRatio = Math.round((float) rawWidth
							/ (float) imgWidth);

					// Choose the smallest ratio as inSampleSize value, this
					// will guarantee
					// a final image with both dimensions larger than or equal to
					// the
					// requested height and width.
					inSampleSize = heightRatio < widthRatio ? heightRatio
							: widthRatio;

				}

				bitmapOptions.inSampleSize = inSampleSize;

                Logger.debug("rawHeight: " + rawHeight + " imageWidth: "
                        + imgWidth);
                Logger.debug("inSampleSize: " + inSampleSize);

				// The second pass decodes the pixels at the chosen sample size.
				bitmapOptions.inJustDecodeBounds = false;

				Bitmap cacheItem = BitmapFactory.decodeByteArray(response, 0,
						response.length, bitmapOptions);

				cacheItem = cropBitmap(cacheItem);

				// If another task cached the same url during this download, the first bitmap is
				// kept and this one is dropped.
				if (mMemoryCache.get(url) == null) {
                    Logger.debug("Sticking bitmap in memory for " + url);
					mMemoryCache.put(url, cacheItem);
				} else {
                    Logger.debug("Crap, guess we re-downloaded an image that we didn't need to");
				}
			} else {
				mBlackList.put(url, null);
			}
			conn.disconnect();
		} catch (Exception e) {
            Logger.error("downloadAndScaleImage - url - " + url, e);
		}
	}

	/**
	 * Returns a copy in which only a centered circle of the image remains and the corners are
	 * transparent. The diameter is the shorter side, so a 200x100 image gives a circle centered at
	 * (100, 50) with radius 50. On any exception the input bitmap is returned unchanged.
	 */
	private static Bitmap cropBitmap(Bitmap bitmap) {
		Bitmap result = bitmap;
		try {
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());

			paint.setAntiAlias(true);
			// Clears the new bitmap to fully transparent before the mask is drawn.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			// The opaque circle becomes the mask for the next draw.
			canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, Math.min(bitmap.getWidth(), bitmap.getHeight())/2, paint);

			// SRC_IN keeps the image's pixels only where the circle was drawn, so the circle's
			// colour never shows, only its coverage.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			result = output;
		} catch (Exception e) {
			Logger.error("cropBitmap", e);
		}

		return result;
	}

}
