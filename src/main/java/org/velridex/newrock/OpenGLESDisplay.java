/*
 * Static native hooks, implemented outside Java, to initialise a display and render.
 */
package org.velridex.newrock;

public class OpenGLESDisplay {
    public static native void init(int w, int h, int format);
    public static native void render(int size);
}
