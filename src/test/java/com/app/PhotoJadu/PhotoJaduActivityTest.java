/*
 * Drives PhotoJaduActivity end to end under Robolectric: it starts the app, inserts pictures
 * through the image picker's result, drags them, removes and restacks them, and saves the canvas.
 * Most checks save the canvas as a PNG into a temporary folder and read pixels back, so they see
 * what the user would see. Before counting objects or saving, settled() waits for the canvas
 * thread to go idle. Every test must call start() first, because it sets activity and surface,
 * unless it builds the activity itself.
 */
package com.app.PhotoJadu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.app.PhotoJadu.utils.CanvasHandler;
import com.app.PhotoJadu.view.CairoSurface;
import com.lib.cairo.CairoJni;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoJaduActivityTest {
	/**
	 * Short names for the colours used both to fill pictures and to check pixels.
	 */
	private static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PhotoJaduActivity activity;
	private CairoSurface surface;
	/**
	 * Number of pictures inserted so far in this test; JUnit makes a new instance per test, so it
	 * starts at 0, and insert() expects the object count to grow by exactly one each time.
	 */
	private int pictures;

	/**
	 * Starts the app as Android does, with the surface's creation that Robolectric leaves out;
	 * returns the image picker that the start asked for.
	 */
	private IntentForResult start() {
		activity = Robolectric.buildActivity(PhotoJaduActivity.class).setup().get();
		surface = (CairoSurface) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
		// Loops over a copy of the callback list, so a callback that changes the list while it is
		// called cannot break the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
			// Passes the laid-out view size, so the canvas is as large as the view that the pixel
			// checks measure.
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
		}
		// Null when the start asked for no activity.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void startShowsMenuAndOpensImagePickerOnce() {
		Intent picker = start().intent;
		Menu menu = new PopupMenu(activity, surface).getMenu();
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		for (int id : new int[] { R.id.menuInsertImage, R.id.menuRemoveImage, R.id.menuBringUp, R.id.menuBringTop,
				R.id.menuSendDown, R.id.menuSendBottom, R.id.menuSave }) {
			assertNotNull(menu.findItem(id));
		}
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		// A second surfaceCreated must not open the picker again, hence the null check that
		// follows.
		surface.surfaceCreated(surface.getHolder());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	/** Menu Insert Image, answered with a square picture of that colour and size. */
	private void insert(int color, int size) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		File file = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the inserted picture keeps its exact colour and the pixel checks
			// can compare with equality.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).clickMenuItem(R.id.menuInsertImage);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The count is read only after the canvas thread settles, since the insert is handled on
		// that thread.
		assertEquals(++pictures, settled().getObjectCount());
	}

	/** Waits, bounded, until the canvas thread has nothing left to do. */
	private CairoJni settled() throws Exception {
		// The handler and its event store are private, so they are reached by reflection; the
		// handler is a Thread, which getState() relies on.
		Field handlerField = CairoSurface.class.getDeclaredField("m_canvasHandler");
		handlerField.setAccessible(true);
		CanvasHandler handler = (CanvasHandler) handlerField.get(surface);
		Field storeField = CanvasHandler.class.getDeclaredField("m_cairoEventStore");
		storeField.setAccessible(true);
		for (int i = 0; i < 500; i++) {
			// Both checks are made while holding the handler's monitor: the store must be empty
			// and the thread parked in WAITING. The bound is 500 tries of 10 ms, about five
			// seconds.
			synchronized (handler) {
				if (((List<?>) storeField.get(handler)).isEmpty() && handler.getState() == Thread.State.WAITING) {
					return handler.getCairoJni();
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the canvas thread did not finish");
	}

	/** Menu Save into that folder, with the file name typed in the dialog. */
	private void save(File dir, String name) throws Exception {
		// Settles first so the saved PNG holds every change still queued.
		settled();
		shadowOf(activity).clickMenuItem(R.id.menuSave);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The folder answers the save picker; the dialog then asks for the file name.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the button click posted on the main thread, including the write and its toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The canvas as the saved PNG shows it. */
	private Bitmap canvas() throws Exception {
		File dir = tmp.newFolder();
		save(dir, "canvas");
		// The app appends ".png" to the typed name.
		return decode(new File(dir, "canvas.png"));
	}

	private static Bitmap decode(File png) throws Exception {
		try (FileInputStream in = new FileInputStream(png)) {
			return BitmapFactory.decodeStream(in);
		}
	}

	private void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		settled();
	}

	@Test
	public void insertShowsPictureCentredOnCanvas() throws Exception {
		start();
		insert(RED, 40);
		Bitmap png = canvas();
		int cx = surface.getWidth() / 2, cy = surface.getHeight() / 2;
		assertEquals(RED, png.getPixel(cx, cy));
		// The 40-pixel picture reaches 20 pixels right of centre, so cx + 25 lies 5 pixels past
		// its edge and is white.
		assertEquals(Color.WHITE, png.getPixel(cx + 25, cy));
		insert(BLUE, 1000);
		png = canvas();
		assertEquals(BLUE, png.getPixel(1, cy));
		// The 1000-pixel picture is shrunk to the canvas width: it touches x = 1, and its top edge
		// lies cx above the centre, so two pixels higher is white.
		assertEquals(Color.WHITE, png.getPixel(cx, cy - cx - 2));
	}

	@Test
	public void touchDragsTopmostPicture() throws Exception {
		start();
		insert(RED, 40);
		int cx = surface.getWidth() / 2, cy = surface.getHeight() / 2;
		// Through the window, as Android delivers touches: the canvas sits below the action bar.
		int[] at = new int[2];
		surface.getLocationOnScreen(at);
		// Touches go through the window in screen coordinates, so at[1] is added to y to hit the
		// canvas centre.
		assertTrue(at[1] > 0);
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, at[1] + cy, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, cx + 60, at[1] + cy + 50, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, cx + 60, at[1] + cy + 50, 0));
		// A move after ACTION_UP, sent straight to the view, must not move the picture any more;
		// (cx + 90, cy + 90) stays white.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, cx + 90, cy + 90, 0));
		Bitmap png = canvas();
		assertEquals(RED, png.getPixel(cx + 60, cy + 50));
		assertEquals(Color.WHITE, png.getPixel(cx, cy));
		assertEquals(Color.WHITE, png.getPixel(cx + 90, cy + 90));
	}

	@Test
	public void removeTakesOffActivePicture() throws Exception {
		start();
		insert(RED, 80);
		// The blue picture, inserted last, is the active one and lies on top of the red.
		insert(BLUE, 40);
		menu(R.id.menuRemoveImage);
		assertEquals(1, settled().getObjectCount());
		assertEquals(RED, canvas().getPixel(surface.getWidth() / 2, surface.getHeight() / 2));
		menu(R.id.menuRemoveImage);
		// A second remove leaves the count at 1.
		assertEquals(1, settled().getObjectCount());
	}

	@Test
	public void stackingOrderMovesActivePicture() throws Exception {
		start();
		insert(RED, 90);
		insert(GREEN, 30);
		insert(BLUE, 60);
		// Half-sides are red 45, green 15 and blue 60 / 2 = 30, so x = cx + 22 misses green and
		// shows whichever of blue and red is higher. Trace: red, green, blue (top); send down
		// gives red, blue, green; send bottom gives blue, red, green; bring up gives red, blue,
		// green; bring top gives red, green, blue.
		int cx = surface.getWidth() / 2, cy = surface.getHeight() / 2, ring = 22;
		menu(R.id.menuSendDown);
		Bitmap png = canvas();
		assertEquals(GREEN, png.getPixel(cx, cy));
		assertEquals(BLUE, png.getPixel(cx + ring, cy));
		menu(R.id.menuSendBottom);
		assertEquals(RED, canvas().getPixel(cx + ring, cy));
		menu(R.id.menuBringUp);
		assertEquals(BLUE, canvas().getPixel(cx + ring, cy));
		menu(R.id.menuBringTop);
		assertEquals(BLUE, canvas().getPixel(cx, cy));
	}

	@Test
	public void saveWritesCanvasAsPng() throws Exception {
		start();
		insert(RED, 40);
		File dir = tmp.newFolder();
		save(dir, "collage");
		File png = new File(dir, "collage.png");
		assertEquals("File Saved : " + png.getCanonicalPath(), ShadowToast.getTextOfLatestToast());
		Bitmap saved = decode(png);
		assertEquals(surface.getWidth(), saved.getWidth());
		assertEquals(surface.getHeight(), saved.getHeight());
		assertEquals(RED, saved.getPixel(surface.getWidth() / 2, surface.getHeight() / 2));
	}

	@Test
	public void saveReportsFailedWriteAndMissingFileManager() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(R.id.menuSave);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The parent folder does not exist, so the write fails.
		File missing = new File(tmp.getRoot(), "no such folder/collage");
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
		assertEquals("Unable to Save File : " + missing.getCanonicalPath(), ShadowToast.getTextOfLatestToast());

		// Robolectric now refuses to start activities that nothing handles, so the save picker
		// cannot open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(activity).clickMenuItem(R.id.menuSave);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("Please Install some File Manager application to locate destination.",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void insertStopsAtLimit() throws Exception {
		start();
		// Ten pictures fill the canvas; the eleventh request opens no picker.
		for (int i = 0; i < 10; i++) {
			insert(RED, 10);
		}
		shadowOf(activity).clickMenuItem(R.id.menuInsertImage);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("No More images can be added...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledPickInsertsNothing() throws Exception {
		Intent picker = start().intent;
		// The picker that the start opened is answered with a cancel and no data.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals(0, settled().getObjectCount());
	}

	@Test
	public void menuBeforeSurfaceIsNotReady() {
		// Without the surface callbacks that start() runs, the surface is never created.
		activity = Robolectric.buildActivity(PhotoJaduActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menuInsertImage);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("Not Ready.\nTry Again...", ShadowToast.getTextOfLatestToast());
	}
}
