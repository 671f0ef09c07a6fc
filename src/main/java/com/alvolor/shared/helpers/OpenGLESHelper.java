/*
 * Sets up a static EGL display and config once, then tests whether an OpenGL ES 3 context can be
 * made with them. initialize must run before isOpenGLESVersionLow can give a real answer; until
 * then that method reports false. The egl, display and config fields are shared between the two
 * calls.
 */
package com.alvolor.shared.helpers;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class OpenGLESHelper {
    private static EGL10 egl;
    private static EGLDisplay display;
    private static EGLConfig config;

    /**
     * Set only at the end of initialize; it gates the probe in isOpenGLESVersionLow.
     */
    public static boolean isInit = false;

    private static EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // Asks for client version 3, and the attribute list ends with EGL_NONE as EGL requires.
        int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE};
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
    }

    public static void initialize() {
        egl = (EGL10) EGLContext.getEGL();

        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);

        int[] configAttribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };

        // The arrays have room for one config, so only the first match is kept.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];

        egl.eglChooseConfig(display, configAttribs, configs, configs.length, numConfigs);
        config = configs[0];
        isInit = true;
    }

    public static boolean isOpenGLESVersionLow() {
        // If egl is not yet initialized, return false in order to let normal flow to initialize first,
        // then judge whether openGL version is low.
        if (!isInit) {
            return false;
        }

        EGLContext context = createContext(egl, display, config);

        // EGL_NO_CONTEXT (or null) means it cannot create context by 3.0.
        boolean low = (context == null || context == EGL10.EGL_NO_CONTEXT);
        // A test context that was created is destroyed right away, so the probe leaves no context
        // behind.
        if (!low) {
            egl.eglDestroyContext(display, context);
        }
        return low;
    }
}
