/*
 * Callback interface told when a Cairo surface has been created.
 */
package com.app.PhotoJadu.utils;

import java.util.EventListener;

public interface CairoSurfaceEventListener extends EventListener
{
    public void onCairoSurfaceCreated( CairoSurfaceEvent cairoSurfaceEvent );
}
