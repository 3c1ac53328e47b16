/*
 * Hosts a native drawing canvas in a SurfaceView and turns surface lifecycle calls, touches and
 * editing requests into events for a CanvasHandler thread, while CairoJni holds the native state.
 * The constructor starts the native library with the screen density. The first surfaceCreated
 * builds and starts the handler; later surfaces are handed to that same handler. Every editing
 * call is dropped until a surface has been created once, and each creation tells the registered
 * listeners.
 */
package com.app.PhotoJadu.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.app.PhotoJadu.utils.AndroidSurfaceData;
import com.app.PhotoJadu.utils.CairoEvent;
import com.app.PhotoJadu.utils.CairoEventType;
import com.app.PhotoJadu.utils.CairoSurfaceEvent;
import com.app.PhotoJadu.utils.CairoSurfaceEventListener;
import com.app.PhotoJadu.utils.CanvasHandler;
import com.lib.cairo.CairoJni;

import java.util.Vector;

public class CairoSurface extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

	private WindowManager m_windowMngr = null;
	private AssetManager m_assetMngr = null;
	private CairoJni m_cairoJni = null;
	private CanvasHandler m_canvasHandler = null;
	/**
	 * Listeners told each time a surface is created, so one listener may be called many times if
	 * the surface is rebuilt.
	 */
	private Vector<CairoSurfaceEventListener> m_surfaceCreatedEventListeners = null; 

	/**
	 * Set on the first surfaceCreated and never cleared, so requests made while the surface is
	 * gone still go to the existing handler.
	 */
	private boolean m_bReady = false;

	public CairoSurface(Context context) {
		super(context);
		ConstructorInit(context, this);
	}
	public CairoSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		ConstructorInit(context, this);
	}
	public CairoSurface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ConstructorInit(context, this);
	}
	
	/**
	 * Shared by all three constructors, so the native library is started once per view, before any
	 * surface or handler exists.
	 */
	private void ConstructorInit(Context context, SurfaceHolder.Callback callback) {
		m_surfaceCreatedEventListeners = new Vector<CairoSurfaceEventListener>();
		m_cairoJni = new CairoJni();
		getHolder().addCallback(callback);
 		m_assetMngr = getResources().getAssets();
		m_windowMngr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Falls back to 96 pixels per inch on both axes when no window manager is returned;
		// otherwise the display's physical xdpi and ydpi replace it.
		double dPxInInchX = 96, dPxInInchY = 96;
		if (m_windowMngr != null) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			Display display = m_windowMngr.getDefaultDisplay();
			display.getMetrics(displayMetrics);
			dPxInInchX = displayMetrics.xdpi;
			dPxInInchY = displayMetrics.ydpi;
		}
		m_cairoJni.startup(m_assetMngr, dPxInInchX, dPxInInchY);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Relies on Android calling surfaceCreated before surfaceChanged, which is when the
		// handler gets built.
		m_canvasHandler.setAndroidSurfaceData(holder, width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The handler is made only on the first creation. When the surface is created again, the
		// handler already exists, gets the holder back and is asked to redraw.
		if (null == m_canvasHandler) {
			m_canvasHandler = new CanvasHandler();
			m_canvasHandler.setCairoJni(m_cairoJni);
			m_canvasHandler.start();
			m_canvasHandler.setAndroidSurfaceData(holder, getWidth(), getHeight());
		} else {
			m_canvasHandler.setAndroidSurfaceData(holder, getWidth(), getHeight());
			CairoEvent redrawEvent = new CairoEvent(CairoEventType.CAIRO_EVT_REDRAW);
			m_canvasHandler.TouchEvent(redrawEvent);
		}		
		// The touch listener is attached only here, so touches cannot reach the handler before it
		// exists.
		this.setOnTouchListener(this);
		m_bReady = true;
		// Listeners run after the ready flag is set, so they may call the insert and ordering
		// methods right away.
		fireSurfaceCreatedEvent();
	}
	
	public boolean isReady() {
		return m_bReady;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The canvas thread lets go of the surface before it goes, and waits for surfaceCreated to
		// hand it back; the size stays, so the native buffer is kept.
		AndroidSurfaceData surfaceData = m_canvasHandler.getSurfaceData();
		m_canvasHandler.setAndroidSurfaceData(null, surfaceData.getWidth(), surfaceData.getHeight());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Coordinates relative to the view, the canvas's own, wherever the view sits on screen.
		PointF point = new PointF(event.getX(), event.getY());

		// Only down, move and up are forwarded; cancel and extra-pointer actions are ignored but
		// still consumed by the return below.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			CairoEvent touchEvent = new CairoEvent(CairoEventType.CAIRO_EVT_TOUCH_DOWN);
			touchEvent.setPoint(point);
			m_canvasHandler.TouchEvent(touchEvent);
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			CairoEvent touchEvent = new CairoEvent(CairoEventType.CAIRO_EVT_TOUCH_MOVE);
			touchEvent.setPoint(point);
			m_canvasHandler.TouchEvent(touchEvent);
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			CairoEvent touchEvent = new CairoEvent(CairoEventType.CAIRO_EVT_TOUCH_UP);
			touchEvent.setPoint(point);
			m_canvasHandler.TouchEvent(touchEvent);
		}

		// Returning true claims the whole gesture, so move and up events keep arriving after the
		// down.
		return true;
	}
	
	public boolean canInsertImage() {
		// Asks the native side directly, without the handler thread; for example a count of 4
		// against a maximum of 5 gives true, and 5 against 5 gives false.
		return m_cairoJni.getObjectCount() < m_cairoJni.getMaxObjectCount();
	}

	/**
	 * Does nothing before the first surface exists; otherwise the bitmap rides on the event to the
	 * handler thread.
	 */
	public void insertImage(Bitmap bmp) {
		if (isReady()) {
			CairoEvent cairoEvent = new CairoEvent(CairoEventType.CAIRO_EVT_INSERT_IMAGE);
			cairoEvent.setBitmap(bmp);
			m_canvasHandler.InsertOrRemoveImage(cairoEvent);
		}
	}
	
	/**
	 * All five editing methods share the handler's InsertOrRemoveImage path and differ only in the
	 * event type they send.
	 */
	public void removeActiveImage() {
		if (isReady()) {
			CairoEvent cairoEvent = new CairoEvent(CairoEventType.CAIRO_EVT_REMOVE_ACTIVE_IMAGE);
			m_canvasHandler.InsertOrRemoveImage(cairoEvent);
		}
	}

	public void bringActiveImageForward() {
		if (isReady()) {
			CairoEvent cairoEvent = new CairoEvent(CairoEventType.CAIRO_EVT_BRING_FORWARD);
			m_canvasHandler.InsertOrRemoveImage(cairoEvent);
		}
	}
	
	public void bringActiveImageToFront() {
		if (isReady()) {
			CairoEvent cairoEvent = new CairoEvent(CairoEventType.CAIRO_EVT_BRING_TO_FRONT);
			m_canvasHandler.InsertOrRemoveImage(cairoEvent);
		}
	}
	
	public void sendActiveImageBackward() {
		if (isReady()) {
			CairoEvent cairoEvent = new CairoEvent(CairoEventType.CAIRO_EVT_SEND_BACKWARD);
			m_canvasHandler.InsertOrRemoveImage(cairoEvent);
		}
	}
	
	public void sendActiveImageToBack() {
		if (isReady()) {
			CairoEvent cairoEvent = new CairoEvent(CairoEventType.CAIRO_EVT_SEND_TO_BACK);
			m_canvasHandler.InsertOrRemoveImage(cairoEvent);
		}
	}
	
	public String saveImage(String strFileName) {
		// Calls the native library directly, with no ready check, and returns whatever string the
		// native side gives.
		return m_cairoJni.onSave(strFileName);
	}
	
	public void addSurfaceCreatedEventListener(CairoSurfaceEventListener listener) {
		m_surfaceCreatedEventListeners.add(listener);
	}
	
	public void removeSurfaceCreatedEventListener(CairoSurfaceEventListener listener) {
		m_surfaceCreatedEventListeners.remove(listener);
	}
	
	/**
	 * The count is read once before the loop, and each listener gets its own event naming this
	 * view as the source.
	 */
	private void fireSurfaceCreatedEvent() {
		int iElementCount = m_surfaceCreatedEventListeners.size();
		for (int i = 0; i < iElementCount; ++i) {
			CairoSurfaceEvent evt = new CairoSurfaceEvent(this);
			m_surfaceCreatedEventListeners.get(i).onCairoSurfaceCreated(evt);
		}
	}
}
