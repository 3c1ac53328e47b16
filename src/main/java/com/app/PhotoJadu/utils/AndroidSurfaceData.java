/*
 * Keeps a SurfaceHolder together with an ARGB_8888 bitmap and a direct byte buffer of the same
 * size. Pixels are written into the buffer by its users, BufferToBitmap copies them into the
 * bitmap, and DrawBitmapToCanvas paints that bitmap onto a canvas. setSize must run with a nonzero
 * size before isValid can report true.
 */
package com.app.PhotoJadu.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

public class AndroidSurfaceData
{
    /**
     * Public and assigned directly by the owner; isValid fails while it is null.
     */
    public SurfaceHolder surfaceHolder = null;

    private int         m_iWidth = 0;
    private int         m_iHeight = 0;
    private Bitmap      m_bmpMem = null;
    private ByteBuffer  m_bmpMemBuffer = null;

    public boolean isValid( )
    {
        boolean bRetn;

        bRetn = ( surfaceHolder != null );
        bRetn = bRetn && ( (m_iWidth != 0) && (m_iHeight != 0) );
        bRetn = bRetn && ( m_bmpMemBuffer != null );

        return  bRetn;
    }

    public int getWidth()
    {
        return m_iWidth;
    }

    public int getHeight()
    {
        return m_iHeight;
    }


    /**
     * The buffer is sized as the bitmap's row stride times its height. For example, 100x50 with
     * 400 row bytes gives 20000 bytes, which is what copyPixelsFromBuffer reads. Both the bitmap
     * and the buffer are replaced only when the size changes, and a true result tells the caller
     * to hand them out again.
     */
    public boolean setSize( int iWidth, int iHeight )
    {
        boolean bChanged;

        if ( (m_iWidth != iWidth ) || (m_iHeight != iHeight) )
        {
            m_iWidth = iWidth;
            m_iHeight = iHeight;
            m_bmpMem = Bitmap.createBitmap( m_iWidth, m_iHeight, Bitmap.Config.ARGB_8888 );
            m_bmpMemBuffer = ByteBuffer.allocateDirect(
                    m_bmpMem.getRowBytes() * m_bmpMem.getHeight() );
            bChanged = true;
        }
        else
        {
            bChanged = false;
        }

        return bChanged;
    }

    public Bitmap getMemBitmap( )
    {
        return  m_bmpMem;
    }

    public ByteBuffer getMemBitmapBuffer( )
    {
        return  m_bmpMemBuffer;
    }

    public boolean BufferToBitmap( )
    {
        boolean bCopied;

        if ( ( m_bmpMemBuffer != null )  && ( m_bmpMem != null ) )
        {
            // copyPixelsFromBuffer reads from the buffer's position and advances it, so rewinding
            // lets every copy start at byte zero.
            m_bmpMemBuffer.rewind( );
            m_bmpMem.copyPixelsFromBuffer( m_bmpMemBuffer );
            bCopied = true;
        }
        else
        {
            bCopied = false;
        }

        return  bCopied;
    }

    public boolean DrawBitmapToCanvas( Canvas canvas )
    {
        boolean bDrawn;

        // The canvas must be non-null; the bitmap is drawn at the origin with no Paint.
        if ( m_bmpMem == null )
        {
            bDrawn = false;
        }
        else
        {
            canvas.drawBitmap( m_bmpMem, 0, 0, null );
            bDrawn = true;
        }

        return  bDrawn;
    }
}
