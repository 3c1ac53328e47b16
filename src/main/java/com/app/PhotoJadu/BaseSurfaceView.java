/*
 * Draws into a bitmap on a SurfaceView through CairoJni and repaints as the finger moves.
 * surfaceCreated starts the native side, sizes the shared PaintingData and paints once on a
 * TouchUpdateThread before touches are accepted. onTouch writes the touch point into PaintingData
 * under its lock; on a move it starts a fresh TouchUpdateThread, but only once the previous one
 * has ended. Each paint passes the point to the native side, copies the pixel buffer back into the
 * bitmap and draws it on the locked surface canvas. surfaceDestroyed detaches touches, waits for
 * the last paint, then shuts the native side down.
 */
package com.app.PhotoJadu;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.lib.cairo.CairoJni;

import java.nio.ByteBuffer;

public class BaseSurfaceView extends SurfaceView
							implements SurfaceHolder.Callback, View.OnTouchListener {
	private CairoJni m_cairoJni;
	private TouchUpdateThread m_thrdTouchUpdate;
	private AssetManager m_assetMngr;
	private PaintingData m_data;
	private WindowManager m_windowMngr;
	/**
	 * Both counters count up from 1 and wrap to 0 after 999, so they stay within 0..999.
	 */
	private int m_iTouchEventCounter;
	private int m_iTouchUpdateCounter;
	
	public BaseSurfaceView(Context context) {
		super(context);
		m_iTouchEventCounter = 0;
		m_iTouchUpdateCounter = 0;
		m_cairoJni = new CairoJni();
		m_data = new PaintingData();
		ConstructorInit(context, this);
	}

	public BaseSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_iTouchEventCounter = 0;
		m_iTouchUpdateCounter = 0;
		m_cairoJni = new CairoJni();
		m_data = new PaintingData();
		ConstructorInit(context, this);
	}	
	
	public BaseSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_iTouchEventCounter = 0;
		m_iTouchUpdateCounter = 0;
		m_cairoJni = new CairoJni();
		m_data = new PaintingData();
		ConstructorInit(context, this);
	}
	
	private void ConstructorInit(Context context, SurfaceHolder.Callback callback) {
		m_windowMngr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		getHolder().addCallback(callback);
	}	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	m_assetMngr = getResources().getAssets();
    	// 96 dpi is used on both axes when no window manager was obtained; otherwise the display's
    	// own densities are passed.
    	double dPxInInchX = 96;
    	double dPxInInchY = 96;
		if (m_windowMngr != null) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			Display display = m_windowMngr.getDefaultDisplay();
			display.getMetrics(displayMetrics);
			dPxInInchX = displayMetrics.xdpi;
			dPxInInchY = displayMetrics.ydpi;
		}    	
        // Startup runs before Init because Init's onSize call hands the pixel buffer to the native
        // side.
        m_cairoJni.startup(m_assetMngr, dPxInInchX, dPxInInchY);
        
        m_data.Init(holder, getWidth(), getHeight());
        m_data.m_iCairoVersion = m_cairoJni.getCairoVersion();

        // This first thread paints the initial frame, and onTouch later checks it through isAlive.
        m_thrdTouchUpdate = new TouchUpdateThread();
        m_thrdTouchUpdate.setPaintingData(m_data);
        m_thrdTouchUpdate.start();
        
        // the touch listener is set only once the surface exists
        setOnTouchListener(this);
    }	
	
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	// Touches stop and the last paint finishes before the native side shuts down; surfaceCreated
    	// starts both again.
    	setOnTouchListener(null);
    	try {
    		m_thrdTouchUpdate.join();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	m_cairoJni.shutdown();
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		m_iTouchEventCounter++;
		if (m_iTouchEventCounter > 999) {
			m_iTouchEventCounter = 0;
		}
		// update common data, in the view's own coordinates, under the lock that Paint holds
		synchronized (m_data) {
			m_data.m_ptCenter.set((int)event.getX(), (int)event.getY());
			m_data.m_iTouchCounter = m_iTouchEventCounter;
		}
		
		// touch down is handled on the main thread
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			m_cairoJni.onTouchDown(m_data.m_ptCenter.x, m_data.m_ptCenter.y);
		}
		else if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// update thread
	        if (m_thrdTouchUpdate.isAlive() == false) {
	        	m_thrdTouchUpdate = new TouchUpdateThread();
	            m_thrdTouchUpdate.setPaintingData(m_data);
	            m_thrdTouchUpdate.start();
	            m_iTouchUpdateCounter++;
	            if (m_iTouchUpdateCounter > 999) {
	            	m_iTouchUpdateCounter = 0;
				}
	    	}        
		}
		return true;
	}
	
	/**
	 * Paint is synchronized on this object, which is the same monitor that onTouch takes, so the
	 * point is never rewritten mid-paint.
	 */
	private class PaintingData {
		public SurfaceHolder m_surfaceHolder = null;
		public Bitmap m_bmpBase = null;
		public ByteBuffer m_bmpBuffer = null;
		public Point m_ptCenter;
		public int m_iTouchCounter;
		public int m_iCairoVersion;

		public PaintingData() {
			m_ptCenter = new Point();
			m_iTouchCounter = 0;
			m_iCairoVersion = 0;
		}
		
		public void Init(SurfaceHolder surfaceHolder, int width, int height) {
			m_surfaceHolder = surfaceHolder;
			m_bmpBase = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvasBase = new Canvas(m_bmpBase);
			canvasBase.drawColor(Color.WHITE);
			canvasBase.drawColor(Color.RED);
			// The buffer is sized rowBytes × height; for example, 480×800 at 4 bytes per pixel
			// gives 1920 × 800 = 1,536,000 bytes.
			m_bmpBuffer = ByteBuffer.allocateDirect(m_bmpBase.getRowBytes() * m_bmpBase.getHeight());
			m_bmpBase.copyPixelsToBuffer(m_bmpBuffer);
			m_cairoJni.onSize(m_bmpBase.getWidth(), m_bmpBase.getHeight(), m_bmpBase.getRowBytes(), m_bmpBuffer);				
		}
		
		public synchronized void Paint(Canvas canvas) {
			m_cairoJni.onTouchMove(m_ptCenter.x, m_ptCenter.y);
			// copyPixelsToBuffer in Init left the position at the end; without the rewind,
			// copyPixelsFromBuffer would start there and find no pixels.
			m_bmpBuffer.rewind();
			m_bmpBase.copyPixelsFromBuffer(m_bmpBuffer);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(m_bmpBase, 0, 0, null);
		}
	}
	
	private class TouchUpdateThread extends Thread {
		private PaintingData data;
		
		public void setPaintingData(PaintingData data) {
			this.data = data;
		}

		@Override
		public void run() {

			if (data.m_surfaceHolder != null) {
				Canvas canvas = null;
				Rect rcDirty = null;
				try {
					// A null dirty rect locks the whole surface, and a null canvas means nothing
					// is drawn or posted.
					canvas = data.m_surfaceHolder.lockCanvas(rcDirty);
					if (canvas != null) {
						data.Paint(canvas);
					}
				} finally {
					if (canvas != null) {
						data.m_surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
			super.run();
		}
	}
	
}
