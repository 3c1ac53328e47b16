package com.app.PhotoJadu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.app.PhotoJadu.view.JpegTest;
import com.lib.cairo.CairoJni;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final AtomicInteger posts = new AtomicInteger();

	/** A surface whose canvas draws into the bitmap, as a device's would onto the screen. */
	private SurfaceHolder holderOver(Bitmap screen) {
		return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
					if (method.getName().equals("lockCanvas")) {
						return new Canvas(screen);
					}
					if (method.getName().equals("unlockCanvasAndPost")) {
						posts.incrementAndGet();
					}
					return null;
				});
	}

	private void awaitPosts(int count, Runnable action) throws InterruptedException {
		for (int i = 0; i < 500 && posts.get() < count; i++) {
			action.run();
			Thread.sleep(10);
		}
		assertEquals(count, posts.get());
	}

	@Test
	public void jpegTestPaintsAssetOverBlue() {
		Bitmap screen = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		new JpegTest(context).surfaceCreated(holderOver(screen));
		assertEquals(Color.BLUE, screen.getPixel(250, 150));
		int jpeg = screen.getPixel(80, 60);
		assertTrue(Color.red(jpeg) > 230 && Color.green(jpeg) > 120 && Color.green(jpeg) < 160 && Color.blue(jpeg) < 30);
	}

	@Test
	public void baseSurfaceViewRepaintsNativeCanvasWhileFingerMoves() throws Exception {
		BaseSurfaceView view = new BaseSurfaceView(context);
		view.layout(0, 0, 200, 150);
		Bitmap screen = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		view.surfaceCreated(holderOver(screen));
		awaitPosts(1, () -> { });
		assertEquals(Color.WHITE, screen.getPixel(100, 75));

		Bitmap picture = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		assertEquals(1, new CairoJni().insertImage(picture));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 75, 0));
		MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 75, 0);
		awaitPosts(2, () -> view.dispatchTouchEvent(move));
		assertEquals(Color.RED, screen.getPixel(150, 75));
		assertEquals(Color.WHITE, screen.getPixel(100, 75));
	}

	@Test
	public void cairoTestDrawsIntoBufferAndVersionIsCairos() {
		ByteBuffer buf = ByteBuffer.allocateDirect(64 * 64 * 4).order(ByteOrder.LITTLE_ENDIAN);
		CairoJni cairo = new CairoJni();
		assertEquals(1, cairo.cairoTest(64, 64, 64 * 4, buf));
		assertEquals(Color.WHITE, buf.getInt(0));
		assertTrue(buf.getInt((32 * 64 + 32) * 4) != Color.WHITE);
		assertTrue(cairo.getCairoVersion() >= 11000);
	}
}
