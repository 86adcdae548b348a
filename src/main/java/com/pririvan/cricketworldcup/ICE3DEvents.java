/*
 * Assigns event codes as consecutive integers from 0 to 13 in declaration order. These are the
 * eventType values passed to native event handling.
 */
package com.pririvan.cricketworldcup;

public class ICE3DEvents {
    public static final int MOUSE_DOWN_EVENT;
    public static final int MOUSE_UP_EVENT;
    public static final int MOUSE_DRAG_EVENT;
    public static final int MOUSE_HOVER_EVENT;
    public static final int KEY_DOWN_EVENT;
    public static final int KEY_UP_EVENT;

    public static final int APP_CREATE_EVENT;
    public static final int APP_PAUSE_EVENT;
    public static final int APP_RESUME_EVENT;
    public static final int APP_CLOSE_EVENT;
    public static final int APP_SIZE_EVENT;
    public static final int APP_GLSURFACECHANGED_EVENT;
    public static final int APP_GLSURFACECREATED_EVENT;
	public static final int KEY_BACK;

    static private int inc = 0;
    static {
        // Codes depend on position. For example, APP_SIZE_EVENT is 10 because ten assignments come
        // before it, so reordering these lines renumbers every later code.
        MOUSE_DOWN_EVENT			= inc++;
        MOUSE_UP_EVENT				= inc++;
        MOUSE_DRAG_EVENT			= inc++;
        MOUSE_HOVER_EVENT			= inc++;
        KEY_DOWN_EVENT				= inc++;
        KEY_UP_EVENT				= inc++;
        APP_CREATE_EVENT			= inc++;
        APP_PAUSE_EVENT				= inc++;
        APP_RESUME_EVENT			= inc++;
        APP_CLOSE_EVENT				= inc++;
        APP_SIZE_EVENT            	= inc++;
        APP_GLSURFACECHANGED_EVENT	= inc++;
        APP_GLSURFACECREATED_EVENT	= inc++;
		KEY_BACK					= inc++;
    }
}
