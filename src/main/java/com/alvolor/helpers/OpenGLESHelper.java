/*
 * Probes OpenGL ES support through EGL. initialize picks the default display and an ES 2
 * renderable config once and keeps them in static fields. IsOpenGLESVersionLow then tries to
 * create an ES 3 context with them.
 */
package com.alvolor.helpers;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class OpenGLESHelper {
    public static boolean isInit = false;
    private static EGL10 egl;
    private static EGLDisplay display;
    private static EGLConfig config;

    public static boolean IsOpenGLESVersionLow() {
        // Before initialize has run this answers false rather than initializing itself.
        if (!isInit) {
            return false;
        }

        // A failed ES 3 context creation means the device only supports a lower version
        EGLContext context = createContext(egl, display, config);
        // A null result counts as low; a created context serves only as the probe and is destroyed
        // at once, so each call allocates and frees one.
        if (context == null) {
            return true;
        } else {
            egl.eglDestroyContext(display, context);
            return false;
        }
    }

    private static EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
        int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        int[] attrib_list = {
                EGL_CONTEXT_CLIENT_VERSION, 3,
                EGL10.EGL_NONE
        };
        return egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
    }

    public static void initialize() {
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(display, version);

        int EGL_OPENGL_ES2_BIT = 0x00000004;
        // Requests 8 bits per color channel, a 16-bit depth buffer and ES 2 rendering; only the
        // first returned config is kept, and isInit is set last so the probe runs only after all
        // three fields are assigned.
        int[] configAttribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        egl.eglChooseConfig(display, configAttribs, configs, configs.length, numConfigs);
        config = configs[0];
        isInit = true;
    }
}
