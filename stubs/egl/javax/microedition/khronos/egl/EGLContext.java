/*
 * Stand-in for the platform's EGLContext (the renderer), for the Robolectric class path only.
 * Its EGL has no display, so EmuView.initGL gives up cleanly and frames are seen through
 * EmuView.createScreenBitmap, screenshots and state pictures.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = new EGL10() {
		public EGLDisplay eglGetDisplay(Object display) { return EGL_NO_DISPLAY; }
		public boolean eglInitialize(EGLDisplay display, int[] version) { return false; }
		public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) { return false; }
		public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) { return EGL_NO_CONTEXT; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) { return EGL_NO_SURFACE; }
		public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return false; }
		public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return false; }
		public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return false; }
		public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return false; }
		public boolean eglTerminate(EGLDisplay display) { return false; }
	};

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
