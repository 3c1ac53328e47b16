package com.lib.cairo;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * The static block loads the native library when the class is first initialized, so a missing
 * library fails there, before any method is called.
 */
public class CairoJni {
	static {
		System.loadLibrary("cairo-jni");
	}
	
	/** 
	* Initializes the native library.
	* 
	* @param assetMngr The application's asset manager.
	*
	* @param dPxInInchX Number of pixels in inch along X axis.
	* 
	* @param dPxInInchY Number of pixels in inch along Y axis.
	*/
	public native void startup(Object assetMngr, double dPxInInchX, double dPxInInchY);

	/**
	 * Releases the resources held by the native library.
	 */
	public native void shutdown();
    
	/**
	 * Notifies the native canvas of a size change.
	 * 
	 * @param iWidth The new width of canvas.
	 * 
	 * @param iHeight The new height of canvas.
	 * 
	 * @param iStride The stride (bytes per scanline).
	 * 
	 * @param bufPixels The direct byte buffer holding the pixel data.
	 * 
	 * @see #shutdown()
	 */
    public native int onSize(int iWidth, int iHeight, int iStride, ByteBuffer bufPixels);
    
	/**
	 * Coordinates are whole pixels, so callers holding float touch points must convert them first.
	 */
	public native int onTouchDown(int iX, int iY);
	
    public native int onTouchMove(int iX, int iY);
    
    public native int onTouchUp(int iX, int iY);
    
    /**
     * Callers check getObjectCount against getMaxObjectCount before inserting an image.
     */
    public native int insertImage(Bitmap bmp);
    
    public native int removeActiveImage();
    
    public native int getObjectCount();
    
    public native int getMaxObjectCount();
    
    public native int onBringUp();
    
    public native int onBringToTop();
    
    public native int onSendDown();
    
    public native int onSendToBottom();

    public native String onSave(String fileName);

    /**
     * Takes the same width, height, stride and direct pixel buffer arguments as onSize.
     */
    public native int cairoTest(
			int iWidth, 
			int iHeight, 
			int iStride, 
			ByteBuffer bufPixels);
    
    public native int getCairoVersion();
}
