/*
 * Shows a test picture on a SurfaceView: once the surface exists it decodes a JPEG from the app
 * assets and paints a blue background, a white text label and the decoded image. The surface
 * holder is stored on creation and repaints happen on creation and on every size change. Touches
 * are claimed but cause no action.
 */
package com.app.PhotoJadu.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class JpegTest extends SurfaceView implements SurfaceHolder.Callback,
	View.OnTouchListener {
	
	private AssetManager m_assetMngr = null;
	private SurfaceHolder m_surfaceHolder = null;
	/**
	 * Both start at 100 and are replaced by the size given to surfaceChanged.
	 */
	private int m_iWidth = 100;
	private int m_iHeight = 100;
	private Bitmap m_bmpFromJpeg = null;
	
	public JpegTest(Context context) {
		super(context);
		InitFromConstructor();
	}
	
	public JpegTest(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitFromConstructor();
	}
	
	public JpegTest(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitFromConstructor();
	}
	
	/**
	 * Does nothing until surfaceCreated has stored a holder; the finally block posts the canvas
	 * even if drawing throws, and only when the lock returned a canvas.
	 */
	private void Repaint() {
		if (null != m_surfaceHolder) {
			Canvas canvas = null;			
			try {
				canvas = m_surfaceHolder.lockCanvas();

				if (null != canvas) {
					canvas.drawColor(Color.BLUE);
					Paint paint = new Paint();
					
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.WHITE);
					paint.setAntiAlias(true);
					paint.setTextSize(20);
					paint.setTextAlign(Paint.Align.LEFT);
					// With a 20 pixel text size, a baseline at y 25 keeps the label inside the top
					// of the view.
					canvas.drawText("Sample Author", 10, 25, paint);
					
					if (null != m_bmpFromJpeg) {
						// Drawn after the text at the top-left corner, so an image of that size
						// covers the label.
						canvas.drawBitmap(m_bmpFromJpeg, 0, 0, null);
					}
				}
			} finally {
				if (null != canvas) {
					m_surfaceHolder.unlockCanvasAndPost(canvas);
				}				
			}
		}
	}
	
	private void ClearMembers() {
		m_assetMngr = null;
		m_bmpFromJpeg = null;
		m_surfaceHolder = null;
	}
	
	private void InitFromConstructor() {
		// Registers for surface callbacks before clearing the fields, so the holder, asset manager
		// and bitmap all start out null.
		getHolder().addCallback(this);
		ClearMembers();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		m_iWidth = width;
		m_iHeight = height;
		Repaint();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		m_surfaceHolder = holder;
		
		m_assetMngr = getResources().getAssets();
		try {
			InputStream streamJpegSrc = m_assetMngr.open("aish.jpg");
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inDither = true;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

			// ARGB_8888 keeps full colour with alpha; if decoding fails the bitmap is null and
			// Repaint simply skips it.
			m_bmpFromJpeg = BitmapFactory.decodeStream(streamJpegSrc, null, opt);
			
			// The asset manager belongs to the app's resources and must stay open.
			streamJpegSrc.close();
			
		} catch (IOException e) {
			// An unreadable asset is only logged; painting still goes ahead with the background
			// and text.
			e.printStackTrace();
		}
		
		Repaint();

		this.setOnTouchListener(this);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
		}
		// Returning true consumes every touch, since no action is taken for down or move.
		return true;
	}
}
