/*
 * Carries one queued request: its type, plus a touch point or a bitmap when that type needs one.
 */
package com.app.PhotoJadu.utils;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class CairoEvent
{
    private CairoEventType  type = null;
    private PointF          point = null;
    private Bitmap          m_bmp = null;

    public CairoEvent( CairoEventType type )
    {
        setType( type );
    }

    public CairoEventType getType()
    {
        return type;
    }

    public void setType( CairoEventType type )
    {
        this.type = type;
    }

    public PointF getPoint()
    {
        return point;
    }

    public void setPoint( PointF point )
    {
        this.point = point;
    }

    public Bitmap getBitmap()
    {
        return m_bmp;
    }

    /**
     * Accepts only ARGB_8888 bitmaps; otherwise it returns false and keeps the previous bitmap. A
     * null argument throws NullPointerException from getConfig.
     */
    public boolean setBitmap( Bitmap bmp )
    {
        boolean bSet;

        if ( bmp.getConfig() != Bitmap.Config.ARGB_8888 )
        {
            bSet = false;
        }
        else
        {
            m_bmp = bmp;
            bSet = true;
        }

        return bSet;
    }
}
