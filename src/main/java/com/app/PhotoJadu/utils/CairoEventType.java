/*
 * Lists the request kinds: touch phases, image insertion and removal, four z-order moves, and a
 * plain redraw.
 */
package com.app.PhotoJadu.utils;

public enum CairoEventType
{
    CAIRO_EVT_TOUCH_DOWN,
    CAIRO_EVT_TOUCH_MOVE,
    CAIRO_EVT_TOUCH_UP,

    CAIRO_EVT_INSERT_IMAGE,
    CAIRO_EVT_REMOVE_ACTIVE_IMAGE,

    CAIRO_EVT_BRING_FORWARD,
    CAIRO_EVT_BRING_TO_FRONT,
    CAIRO_EVT_SEND_BACKWARD,
    CAIRO_EVT_SEND_TO_BACK,

    CAIRO_EVT_REDRAW
}
