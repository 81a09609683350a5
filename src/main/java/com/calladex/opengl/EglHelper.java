/*
 * Holds one EGL display, config, context and window surface. start must run first, choosing the
 * first config that matches the spec and creating a context. createSurface replaces any surface
 * and makes the context current. swap presents a frame, and finish unbinds and tears down
 * everything.
 */
package com.calladex.opengl;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * EGL display, context and window surface for the video view.
 */
class EglHelper {
	private EGL10 egl;
	private EGLDisplay display;
	private EGLConfig config;
	private EGLContext context;
	private EGLSurface surface;

	public void start(int[] configSpec) {
		egl = (EGL10) EGLContext.getEGL();
		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		egl.eglInitialize(display, new int[2]);
		EGLConfig[] configs = new EGLConfig[1];
		// Asks for at most one matching config, and only the first is kept.
		egl.eglChooseConfig(display, configSpec, configs, 1, new int[1]);
		config = configs[0];
		context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
		surface = null;
	}

	public GL createSurface(SurfaceHolder holder) {
		destroySurface();
		surface = egl.eglCreateWindowSurface(display, config, holder, null);
		// Binds the context and surface to the calling thread, so GL calls must come from that
		// thread.
		egl.eglMakeCurrent(display, surface, surface, context);
		return context.getGL();
	}

	public boolean swap() {
		egl.eglSwapBuffers(display, surface);
		// Returns false only when the context was lost, so the caller knows to rebuild it.
		return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
	}

	public void finish() {
		if (egl == null)
			return;
		destroySurface();
		if (context != null) {
			egl.eglDestroyContext(display, context);
			context = null;
		}
		egl.eglTerminate(display);
		egl = null;
	}

	private void destroySurface() {
		if (surface != null && surface != EGL10.EGL_NO_SURFACE) {
			// Unbinds first so the surface is not current when it is destroyed.
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(display, surface);
		}
		surface = null;
	}
}
