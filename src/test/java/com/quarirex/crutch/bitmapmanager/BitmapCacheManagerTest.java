package com.quarirex.crutch.bitmapmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import com.quarirex.crutch.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheManagerTest {

	@Test
	public void loadImageDeliversBitmapAndCachePathOnMainThread() throws Exception {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		File file = new File(ctx.getFilesDir(), "head.png");
		// The image is 8 by 6, so a width of 8 later shows the decoded bitmap came from this file.
		Bitmap source = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		source.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(file);
		source.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// The callback fills these slots: the bitmap, its cache path, and whether it ran on the
		// main looper. got[0] turning non-null ends the wait.
		final Object[] got = new Object[3];
		String uri = "file://" + file.getAbsolutePath();
		BitmapCacheManager.getInstance(ctx).loadImage(uri, new BitmapCacheManager.RetrieveBitmapListener() {
			@Override
			public void onBitmapRetrieve(Bitmap bitmap, String path) {
				got[0] = bitmap;
				got[1] = path;
				got[2] = Looper.myLooper() == Looper.getMainLooper();
			}
		});
		// Idles with a limit of 10000; if no bitmap comes, the assert below fails.
		AppTestSupport.idleUntil(() -> got[0] != null, 10000);
		assertNotNull("no bitmap delivered", got[0]);
		assertEquals(8, ((Bitmap) got[0]).getWidth());
		assertEquals(Boolean.TRUE, got[2]);
		assertTrue(new File((String) got[1]).exists());
	}

	@Test
	public void memoryCacheKeepsItsCountWhenAKeyIsPutAgain() {
		BitmapMemoryCache cache = new BitmapMemoryCache(2);
		// Trace with capacity 2: the second a is still one entry, b fills the cache, c pushes out
		// a and d pushes out b, which leaves c and d.
		for (String key : new String[] {"a", "a", "b", "c", "d"}) {
			cache.put(key, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		}
		assertEquals(new HashSet<String>(Arrays.asList("c", "d")), cache.keys());
	}
}
