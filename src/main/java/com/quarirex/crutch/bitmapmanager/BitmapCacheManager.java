/*
 * Process-wide wrapper around Universal Image Loader. The singleton sets up the library's global
 * ImageLoader once, with a 2 MB memory cache, an unlimited disk cache in PathUtil's image
 * directory using hash-code file names, and a FIFO task queue. Callers can fetch bitmaps
 * asynchronously, with the result and the expected cache file path posted to the main thread. They
 * can also display into ImageViews, download a list one after another on a background thread, or
 * render a View into a bitmap.
 */
package com.quarirex.crutch.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.quarirex.crutch.utils.PathUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class BitmapCacheManager {
	
	/**
	 * ImageLoader.getInstance returns the library's singleton, so the init call below configures
	 * it for the whole app.
	 */
	private ImageLoader mImageLoader;
	
	/**
	 * Kept from the first getInstance call and used to build the cache directory path.
	 */
	private Context context;
	
	private static BitmapCacheManager sInstance;
	
	/**
	 * The disk cache and onLoadingComplete share this generator, so the reported path uses the
	 * same file name the cache writes.
	 */
	private FileNameGenerator mFileNameGenerator = null;
	
	private BitmapCacheManager(Context context) {
		this.context = context;
		mFileNameGenerator = new HashCodeFileNameGenerator();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().memoryCacheSize(2 * 1024 * 1024).diskCache(new UnlimitedDiscCache(new File(PathUtil.getImageCachePath(context))))// 自定义缓存路径
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.diskCacheFileNameGenerator(mFileNameGenerator).build();
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(config);
	}
	
	/**
	 * Synchronized so concurrent first calls build only one instance; later calls ignore their
	 * context argument.
	 */
	public synchronized static BitmapCacheManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new BitmapCacheManager(context);
		}
		return sInstance;
	}
	
	public void downloadPictureInOrder(final ArrayList<String> urls,final ListPictureDownloadListener listener) {
		// A plain thread with blocking loadImageSync calls, so images download one at a time in
		// list order and every listener callback runs on this thread, not the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int i = 0;
				for (String str : urls) {
					if (str == null || "".equals(str)) {
						listener.onPictureListFailure(i,str);
						// The index still advances for skipped entries, so callback indices always
						// match positions in urls.
						i++;
						continue;
					}
					Bitmap btptemp = mImageLoader.loadImageSync(str, getDishplayImageOptions());// 同步方法下载图片
					if (btptemp == null) {
						listener.onPictureListFailure(i,str);
					} else {
						listener.onEachPictureDownloadFinish(i,str,btptemp);
					}
					i++;
				}
				// Called once after the whole list, even when every entry failed.
				listener.onPictureListFinish();
			}
		}).start();

	}
	
	public void loadImage(String imageUri, ImageProcessor mImageProcessor, ImageSize targetSize, final RetrieveBitmapListener mRetrieveBitmapListener) {
		// A null size or URI returns silently and the listener is never called.
		if (targetSize == null) {
			return;
		}
		if (imageUri == null) {
			return;
		}
		// Converts this class's ImageSize into the library's own ImageSize type.
		mImageLoader.loadImage(imageUri, new com.nostra13.universalimageloader.core.assist.ImageSize(targetSize.width, targetSize.height), 
				getDishplayImageOptions(mImageProcessor),  new AnimateFirstDisplayListener(mRetrieveBitmapListener));
	}
	
	public void loadImage(String imageUri, ImageProcessor mImageProcessor, final RetrieveBitmapListener mRetrieveBitmapListener) {
		if (imageUri == null) {
			return;
		}
		mImageLoader.loadImage(imageUri, getDishplayImageOptions(mImageProcessor),  new AnimateFirstDisplayListener(mRetrieveBitmapListener));
	}
	
	public void loadImage(String imageUri, ImageSize targetSize, final RetrieveBitmapListener mRetrieveBitmapListener) {
		if (targetSize == null) {
			return;
		}
		if (imageUri == null) {
			return;
		}
		mImageLoader.loadImage(imageUri, new com.nostra13.universalimageloader.core.assist.ImageSize(targetSize.width, targetSize.height), 
									getDishplayImageOptions(), new AnimateFirstDisplayListener(mRetrieveBitmapListener));
	}
	
	public void loadImage(String imageUri, final RetrieveBitmapListener mRetrieveBitmapListener) {
		if (imageUri == null) {
			return;
		}
		mImageLoader.loadImage(imageUri, getDishplayImageOptions(), 
									new AnimateFirstDisplayListener(mRetrieveBitmapListener));
	}
	
	public void displayImage(String imageUri, ImageView mImageView) {
		mImageLoader.displayImage(imageUri, mImageView, getDishplayImageOptions());
	}
	
	public void displayImage(String imageUri, ImageView mImageView, DisplayImageOptions mOptions) {
		mImageLoader.displayImage(imageUri, mImageView,  mOptions);
	}
	
	private DisplayImageOptions getDishplayImageOptions() {
		return getDishplayImageOptions(null);
	}
	
	/**
	 * The two branches differ only in the preprocessor. The null placeholders mean nothing is
	 * shown while loading, for an empty URI or on failure.
	 */
	private DisplayImageOptions getDishplayImageOptions(BitmapProcessor mBitmapProcessor) {
		if (mBitmapProcessor != null) {
			return new DisplayImageOptions.Builder().showImageOnLoading(null).showImageForEmptyUri(null)
					.showImageOnFail(null).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.preProcessor(mBitmapProcessor)
					.displayer(new BitmapImageDisplayer(0)).build();
		} else {
			return new DisplayImageOptions.Builder().showImageOnLoading(null).showImageForEmptyUri(null)
					.showImageOnFail(null).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.displayer(new BitmapImageDisplayer(0)).build();
		}
	}
	
	public Bitmap loadBitmapFromView(View v) {
		if (v == null) {
			return null;
		}
		// UNSPECIFIED lets the view take its preferred size, and layout then gives it that size so
		// getWidth and getHeight are set before drawing. If either is zero, Bitmap.createBitmap
		// throws IllegalArgumentException.
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);
		return bitmap;
	}
	
	
	
	/**
	 * Plain size holder; both fields default to 0 when not set.
	 */
	public static class ImageSize {
		public int width;
		public int height;
	};
	
	/**
	 * Adds nothing to BitmapProcessor; the loadImage overloads take it as the preprocessor in
	 * their display options.
	 */
	public interface ImageProcessor extends BitmapProcessor{;
		
	};
	
	public interface RetrieveBitmapListener {
		
		void onBitmapRetrieve(Bitmap bitmap,String path);
	}
	
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		
		RetrieveBitmapListener mRetrieveBitmapListener;
		public AnimateFirstDisplayListener(RetrieveBitmapListener mRetrieveBitmapListener) {
			this.mRetrieveBitmapListener = mRetrieveBitmapListener;
		}

		@Override
		public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
			// The path is built from the URI, not looked up on disk: the cache directory string
			// joined with the generated file name.
			final String picturePath = PathUtil.getImageCachePath(context)+ mFileNameGenerator.generate(imageUri);
			// Posted to the main looper so the listener always runs on the UI thread; a null
			// listener is skipped.
			mMainHandler.post(new Runnable() {

				@Override
				public void run() {
					if (mRetrieveBitmapListener != null) {
						mRetrieveBitmapListener.onBitmapRetrieve(loadedImage,picturePath);
					}
				}
			});
		}
	}
	
	// 默认在主线程执行callback方法,保证UI更新的时候不发生异常
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * downloadPictureInOrder calls these from its background thread.
	 */
	public interface ListPictureDownloadListener {
		public void onPictureListFinish();

		public void onPictureListFailure(int index,String imageUri);
		
		public void onEachPictureDownloadFinish(int index,String imageUri,Bitmap bitmap);
	}
	
	
	private HashMap<String, WeakReference<Bitmap>> map = new HashMap<String, WeakReference<Bitmap>>();
	
	
	
	
}
