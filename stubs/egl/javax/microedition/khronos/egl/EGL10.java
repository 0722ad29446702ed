/*
 * Stand-in for the platform's EGL10 (the renderer), for the Robolectric class path only: under
 * Robolectric the real class needs the native EGL library. It keeps just the constants and calls
 * that EmuView uses; on a device the platform provides EGL.
 */
package javax.microedition.khronos.egl;

public interface EGL10 extends EGL {
	int EGL_NONE = 0x3038;
	Object EGL_DEFAULT_DISPLAY = null;
	EGLDisplay EGL_NO_DISPLAY = new EGLDisplay() {};
	EGLContext EGL_NO_CONTEXT = new EGLContext() {
		@Override
		public javax.microedition.khronos.opengles.GL getGL() {
			return null;
		}
	};
	EGLSurface EGL_NO_SURFACE = new EGLSurface() {};

	EGLDisplay eglGetDisplay(Object display);
	boolean eglInitialize(EGLDisplay display, int[] version);
	boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count);
	EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs);
	EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs);
	boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);
	boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);
	boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);
	boolean eglDestroyContext(EGLDisplay display, EGLContext context);
	boolean eglTerminate(EGLDisplay display);
}
