/*
 * Tests the view classes and the native binding directly. holderOver() fakes a SurfaceHolder whose
 * canvas draws into a Bitmap, so a test can read back what was painted, and it counts each
 * unlockCanvasAndPost in posts. awaitPosts() then polls until a given number of frames has been
 * posted. Several checks use a fresh CairoJni to insert or count objects that the views draw, so
 * they rely on native objects being shared across instances.
 */
package com.app.PhotoJadu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.app.PhotoJadu.view.CairoSurface;
import com.app.PhotoJadu.view.JpegTest;
import com.lib.cairo.CairoJni;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Atomic because frames may be posted from the canvas thread while the test thread reads the
	 * count.
	 */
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
					// Every other holder call does nothing and returns null.
					return null;
				});
	}

	private void awaitPosts(int count, Runnable action) throws InterruptedException {
		// Reruns the action every 10 ms, up to 500 times, until count posts have arrived; the
		// exact assert also fails on extra posts.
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
		// The JPEG area is checked against colour ranges, not exact values, since JPEG decoding is
		// lossy.
		assertTrue(Color.red(jpeg) > 230 && Color.green(jpeg) > 120 && Color.green(jpeg) < 160 && Color.blue(jpeg) < 30);
	}

	@Test
	public void baseSurfaceViewRepaintsNativeCanvasWhileFingerMoves() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		BaseSurfaceView view = new BaseSurfaceView(host);
		host.setContentView(view);
		// Idling lays out the view, which gives it a size and a screen position.
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		int cx = view.getWidth() / 2, cy = view.getHeight() / 2;
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		SurfaceHolder holder = holderOver(screen);
		view.surfaceCreated(holder);
		awaitPosts(1, () -> { });
		assertEquals(Color.WHITE, screen.getPixel(cx, cy));

		// The test expects 1 back for the first inserted picture.
		assertEquals(1, new CairoJni().insertImage(red(20)));
		// Through the window, below its action bar, as Android delivers touches.
		host.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, at[1] + cy, 0));
		MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, cx + 50, at[1] + cy, 0);
		// Resends the move until the second frame is posted.
		awaitPosts(2, () -> host.dispatchTouchEvent(move));
		assertEquals(Color.RED, screen.getPixel(cx + 50, cy));
		assertEquals(Color.WHITE, screen.getPixel(cx, cy));

		// A destroyed surface takes no more touches, so nothing paints on it.
		view.surfaceDestroyed(holder);
		// After destruction the view takes no touch, and the post count stays at 2.
		assertFalse(view.dispatchTouchEvent(move));
		assertEquals(2, posts.get());
	}

	@Test
	public void cairoSurfaceLetsGoOfDestroyedSurfaceAndDrawsWhenCreatedAgain() throws Exception {
		CairoSurface view = new CairoSurface(context);
		view.layout(0, 0, 200, 150);
		Bitmap screen = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		SurfaceHolder holder = holderOver(screen);
		view.surfaceCreated(holder);
		// surfaceCreated posts its first frame before returning, so no waiting is needed.
		assertEquals(1, posts.get());

		view.surfaceDestroyed(holder);
		view.insertImage(red(20));
		Field handlerField = CairoSurface.class.getDeclaredField("m_canvasHandler");
		handlerField.setAccessible(true);
		Thread handler = (Thread) handlerField.get(view);
		CairoJni cairo = new CairoJni();
		// Waits until the picture exists and the canvas thread is parked, so the post check below
		// is not made too early.
		for (int i = 0; i < 500 && (cairo.getObjectCount() == 0 || handler.getState() != Thread.State.WAITING); i++) {
			Thread.sleep(10);
		}
		assertEquals(1, cairo.getObjectCount());
		assertEquals(1, posts.get());

		view.surfaceCreated(holder);
		awaitPosts(2, () -> { });
		// Being created again repaints, showing the red picture at the centre, (100, 75).
		assertEquals(Color.RED, screen.getPixel(100, 75));
	}

	private static Bitmap red(int size) {
		Bitmap picture = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		return picture;
	}

	@Test
	public void cairoTestDrawsIntoBufferAndVersionIsCairos() {
		// Little-endian order makes each 4-byte pixel read as an int comparable with Color
		// constants.
		ByteBuffer buf = ByteBuffer.allocateDirect(64 * 64 * 4).order(ByteOrder.LITTLE_ENDIAN);
		CairoJni cairo = new CairoJni();
		assertEquals(1, cairo.cairoTest(64, 64, 64 * 4, buf));
		assertEquals(Color.WHITE, buf.getInt(0));
		// Byte offset of pixel (32, 32): (32 × 64 + 32) × 4 = 8320.
		assertTrue(buf.getInt((32 * 64 + 32) * 4) != Color.WHITE);
		assertTrue(cairo.getCairoVersion() >= 11000);
	}
}
