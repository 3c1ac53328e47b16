/*
 * Event object holding only its source, passed to surface-created listeners.
 */
package com.app.PhotoJadu.utils;

import java.util.EventObject;

public class CairoSurfaceEvent extends EventObject
{
    private static final long serialVersionUID = -1333352532695982491L;

    public CairoSurfaceEvent( Object source )
    {
        super( source );
    }
}
