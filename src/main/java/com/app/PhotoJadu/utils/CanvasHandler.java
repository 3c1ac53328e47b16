/*
 * Runs a worker thread that serializes drawing work for a CairoJni object. Other threads queue
 * CairoEvent objects through TouchEvent, InsertOrRemoveImage or ChangeZOrder under this object's
 * monitor, and notify wakes the run loop waiting on that same monitor. The loop hands each event
 * to the matching CairoJni call. When that call reports a change, Redraw copies the shared pixel
 * buffer into the surface bitmap and posts it to the SurfaceHolder. The surface size and the
 * CairoJni instance can arrive in either order; whichever completes the pair triggers
 * CairoJniOnSize.
 */
package com.app.PhotoJadu.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.lib.cairo.CairoJni;

import java.util.LinkedList;

public class CanvasHandler extends Thread
{
    private CairoJni            m_cairoJni = null;
    private AndroidSurfaceData  m_surfaceData = null;
    /**
     * Holds the result of the last processed event. Each Process method resets it to false before
     * asking CairoJni, so the loop redraws only when that event changed something.
     */
    private boolean             m_bRedrawNeeded = false;

    /**
     * Pending events, touched only while holding this object's monitor; producers append at the
     * tail and the run loop polls from the head.
     */
    private LinkedList<CairoEvent> m_cairoEventStore;

    /**
     * Each constructor mirrors a Thread constructor and then calls Constructor, which creates the
     * queue and renames the thread, so any name passed in is replaced by "Canvas Handler".
     */
    public CanvasHandler( )
    {
        super( );

        Constructor( );
    }

    public CanvasHandler( Runnable target )
    {
        super( target );

        Constructor( );
    }

    public CanvasHandler( Runnable target, String name )
    {
        super( target, name );

        Constructor( );
    }

    public CanvasHandler( String name )
    {
        super( name );

        Constructor( );
    }

    public CanvasHandler( ThreadGroup group, Runnable target )
    {
        super( group, target );

        Constructor( );
    }

    public CanvasHandler( ThreadGroup group, Runnable target, String name )
    {
        super( group, target, name );

        Constructor( );
    }

    public CanvasHandler( ThreadGroup group, Runnable target,
                          String name, long stackSize )
    {
        super( group, target, name, stackSize );

        Constructor( );
    }

    public CanvasHandler( ThreadGroup group, String name )
    {
        super( group, name );

        Constructor( );
    }

    private void Constructor( )
    {
        m_cairoEventStore = new LinkedList<>( );
        setName( "Canvas Handler" );
    }

    public CairoJni getCairoJni( )
    {
        return m_cairoJni;
    }

    /**
     * Calling onSize at once means a CairoJni set after the surface already has a size still gets
     * the buffer and a first redraw. If the surface is not ready yet, the call does nothing and
     * setAndroidSurfaceData supplies the size later.
     */
    public void setCairoJni( CairoJni cairoJni )
    {
        m_cairoJni = cairoJni;
        CairoJniOnSize( );
    }

    public boolean isRedrawNeeded( )
    {
        return m_bRedrawNeeded;
    }

    private boolean isValidSurfaceData( )
    {
        return ( ( m_surfaceData != null ) && m_surfaceData.isValid( ) );
    }

    private boolean isValidCairoJni( )
    {
        return ( m_cairoJni != null );
    }

    /**
     * Passes the width, height, the bitmap's row stride and the direct buffer, so CairoJni draws
     * into the memory that BufferToBitmap later copies. For example, a 100x50 surface with 400 row
     * bytes shares a 20000-byte buffer.
     */
    private void CairoJniOnSize( )
    {
        if ( ( isValidSurfaceData( ) ) && ( isValidCairoJni( ) ) )
        {
            int iWidth = m_surfaceData.getWidth( );
            int iHeight = m_surfaceData.getHeight( );
            m_cairoJni.onSize( iWidth, iHeight,
                    m_surfaceData.getMemBitmap( ).getRowBytes( ),
                    m_surfaceData.getMemBitmapBuffer( ) );
            Redraw( );
        }
    }

    public AndroidSurfaceData getSurfaceData( )
    {
        return m_surfaceData;
    }

    /**
     * Holds the same lock as Redraw, so the canvas thread never draws while the holder, bitmap and
     * buffer are being swapped; a null holder stops drawing until a holder is given again.
     */
    public synchronized void setAndroidSurfaceData( SurfaceHolder surfaceHolder,
                                                    int width, int height )
    {
        if ( m_surfaceData == null )
            m_surfaceData = new AndroidSurfaceData( );

        m_surfaceData.surfaceHolder = surfaceHolder;

        // Reallocation happens only when the size differs, so a surface change with the same size
        // keeps the buffer CairoJni already holds and skips onSize.
        boolean bSizeChanged = m_surfaceData.setSize(width, height );
        if ( bSizeChanged )
        {
            CairoJniOnSize( );
        }
    }

    @Override
    public void run( )
    {
        // super.run executes the Runnable given to a target constructor, if any, and the event
        // loop begins only after it returns.
        super.run( );

        for ( ; ; )
        {
            CairoEvent cairoEvent;

            // The queue is read under the monitor, but the event is handled after the lock is
            // released, so producers are not blocked while CairoJni works; Redraw takes the lock
            // again itself.
            synchronized ( this )
            {
                cairoEvent = m_cairoEventStore.poll( );

                if ( cairoEvent == null )
                {
                    try
                    {
                        // wait releases the monitor until a producer calls notify; continue then
                        // polls again, which also covers a wakeup with nothing queued.
                        wait( );
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace( );
                        // Interruption ends the loop and with it the thread.
                        break;
                    }
                    continue;
                }
            }

            // Touch handlers read the point set through setPoint, so touch events need one before
            // they are queued.
            switch ( cairoEvent.getType( ) )
            {
                case CAIRO_EVT_TOUCH_DOWN:
                    ProcessTouchDown( cairoEvent );
                    break;

                case CAIRO_EVT_TOUCH_MOVE:
                    ProcessTouchMove( cairoEvent );
                    break;

                case CAIRO_EVT_TOUCH_UP:
                    ProcessTouchUp( cairoEvent );
                    break;

                case CAIRO_EVT_INSERT_IMAGE:
                    ProcessInsertImage( cairoEvent );
                    break;

                case CAIRO_EVT_REMOVE_ACTIVE_IMAGE:
                    ProcessRemoveActiveImage( cairoEvent );
                    break;

                case CAIRO_EVT_BRING_FORWARD:
                case CAIRO_EVT_BRING_TO_FRONT:
                case CAIRO_EVT_SEND_BACKWARD:
                case CAIRO_EVT_SEND_TO_BACK:
                    ProcessChangeZOrder( cairoEvent );
                    break;

                case CAIRO_EVT_REDRAW:
                    ProcessRedraw( cairoEvent );
                    break;
            }

            // A redraw follows every event whose handler reported a change.
            if ( isRedrawNeeded( ) )
                Redraw( );
        }
    }

    /**
     * Returns true when the event was queued. Inside the block bResult means "not queued" and is
     * inverted at the end. Before queuing, the helper drops a tail event of the same type, so
     * [DOWN, MOVE] plus a new MOVE becomes [DOWN, newer MOVE] and only the latest drag position
     * waits.
     */
    public boolean TouchEvent( CairoEvent touchEvent  )
    {
        boolean     bResult;

        synchronized ( this )
        {
            bResult = isTouchEventToBeIgnored( touchEvent );

            if ( !bResult )
            {
                if ( m_cairoEventStore.offer( touchEvent ) )
                    bResult = false;
                else
                    bResult = true;

                if ( !bResult )
                    notify( );
            }
        }

        bResult = !bResult;

        return bResult;
    }

    private boolean isTouchEventToBeIgnored( CairoEvent newTouchEvent )
    {
        // bResult is false on every path, so the caller always goes on to queue the new event;
        // only the tail removal varies.
        boolean     bResult = false;
        int         iEventStoreCount = m_cairoEventStore.size( );
        CairoEventType enumNewEventType = newTouchEvent.getType( );

        if ( iEventStoreCount != 0 )
        {
            // Only the tail is compared, so [MOVE, UP] plus a new MOVE keeps all three events.
            CairoEvent  lastEvent = m_cairoEventStore.get( iEventStoreCount - 1 );
            CairoEventType enumLastEventType = lastEvent.getType( );

            // A queued event of the same type is superseded by the new one
            if ( enumLastEventType == enumNewEventType )
                m_cairoEventStore.remove( iEventStoreCount - 1 );
        }

        return  bResult;
    }

    /**
     * Queues without coalescing, so every insert or removal is processed; the result is the offer
     * outcome, which a LinkedList reports as true.
     */
    public boolean InsertOrRemoveImage( CairoEvent cairoEvent )
    {
        synchronized ( this )
        {
            boolean bRetn = m_cairoEventStore.offer(cairoEvent);
            if (bRetn)
                notify( );

            return bRetn;
        }
    }

    /**
     * Queues the same way as InsertOrRemoveImage; the four z-order types share one run-loop case
     * and are split again in ProcessChangeZOrder.
     */
    public boolean ChangeZOrder( CairoEvent cairoEvent )
    {
        synchronized ( this )
        {
            boolean bRetn = m_cairoEventStore.offer(cairoEvent);
            if (bRetn)
                notify( );

            return bRetn;
        }

    }

    private void ProcessTouchDown( CairoEvent cairoEvent )
    {
        m_bRedrawNeeded = false;

        if ( isValidCairoJni( ) )
        {
            PointF point = cairoEvent.getPoint( );
            // Coordinates are truncated toward zero, so 12.9 becomes 12; a nonzero result from
            // CairoJni means the scene changed.
            m_bRedrawNeeded = m_cairoJni.onTouchDown( (int) point.x, (int) point.y ) != 0;
        }
    }

    private void ProcessTouchMove( CairoEvent cairoEvent )
    {
        m_bRedrawNeeded = false;

        if ( isValidCairoJni( ) )
        {
            PointF point = cairoEvent.getPoint( );
            // Same coordinate truncation and redraw rule as touch down.
            m_bRedrawNeeded = m_cairoJni.onTouchMove( (int) point.x, (int) point.y ) != 0;
        }
    }

    private void ProcessTouchUp( CairoEvent cairoEvent )
    {
        m_bRedrawNeeded = false;

        if ( isValidCairoJni( ) )
        {
            PointF point = cairoEvent.getPoint( );
            // Same coordinate truncation and redraw rule as touch down.
            m_bRedrawNeeded = m_cairoJni.onTouchUp( (int) point.x, (int) point.y ) != 0;
        }
    }

    private void ProcessInsertImage( CairoEvent cairoEvent )
    {
        m_bRedrawNeeded = false;

        if ( isValidCairoJni( ) )
        {
            Bitmap  bmp = cairoEvent.getBitmap( );

            if ( bmp != null )
            {
                // Only a bitmap that passed setBitmap's ARGB_8888 check can be here. A null bitmap
                // leaves redraw off, and a positive result from insertImage turns it on.
                m_bRedrawNeeded = m_cairoJni.insertImage( bmp ) > 0;
            }
        }
    }

    private void ProcessRemoveActiveImage( CairoEvent cairoEvent )
    {
        m_bRedrawNeeded = false;

        if ( isValidCairoJni( ) )
            m_bRedrawNeeded = m_cairoJni.removeActiveImage( ) > 0;
    }

    private void ProcessChangeZOrder( CairoEvent cairoEvent )
    {
        m_bRedrawNeeded = false;

        if ( isValidCairoJni( ) )
        {
            // Each type maps to one CairoJni reordering call, and a result above zero requests a
            // redraw.
            switch ( cairoEvent.getType( ) )
            {
                case CAIRO_EVT_BRING_FORWARD:
                    m_bRedrawNeeded = m_cairoJni.onBringUp( ) > 0;
                    break;
                case CAIRO_EVT_BRING_TO_FRONT:
                    m_bRedrawNeeded = m_cairoJni.onBringToTop( ) > 0;
                    break;
                case CAIRO_EVT_SEND_BACKWARD:
                    m_bRedrawNeeded = m_cairoJni.onSendDown( ) > 0;
                    break;
                case CAIRO_EVT_SEND_TO_BACK:
                    m_bRedrawNeeded = m_cairoJni.onSendToBottom( ) > 0;
                    break;
            }
        }
    }

    private void ProcessRedraw( CairoEvent cairoEvent )
    {
        m_bRedrawNeeded = false;

        // A REDRAW event changes nothing in CairoJni; it only forces a redraw when CairoJni is
        // set.
        if ( isValidCairoJni( ) )
            m_bRedrawNeeded = true;
    }

    /**
     * Shares the monitor with setAndroidSurfaceData and is also reached from inside it through
     * CairoJniOnSize, which works because Java monitors are reentrant. A null dirty rect locks the
     * whole surface.
     */
    private synchronized void Redraw( )
    {
        if ( ( isValidSurfaceData( ) ) && ( isValidCairoJni( ) ) )
        {
            Canvas canvas = null;
            Rect rcDirty = null;

            try
            {
                // lockCanvas returns null when the surface is not available, and then nothing is
                // drawn or posted.
                canvas = m_surfaceData.surfaceHolder.lockCanvas( rcDirty );
                if (canvas != null)
                {
                    // The buffer is copied first so the frame shows CairoJni's latest drawing; the
                    // white fill then covers any area the bitmap leaves out.
                    m_surfaceData.BufferToBitmap( );
                    canvas.drawColor( Color.WHITE );
                    m_surfaceData.DrawBitmapToCanvas( canvas );
                }
            }
            finally
            {
                // The unlock and post runs even if drawing throws, so the surface is not left
                // locked; it is skipped when no canvas was obtained.
                if (canvas != null)
                {
                    m_surfaceData.surfaceHolder.unlockCanvasAndPost( canvas );
                }
            }
        }
    }

}
