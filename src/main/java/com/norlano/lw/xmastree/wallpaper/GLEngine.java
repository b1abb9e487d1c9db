/*
 * The engine owns one GLSurfaceView for its whole life. Callers configure that view through the
 * setters, in the order GLSurfaceView requires. The engine's visibility and destroy callbacks then
 * drive the view's pause, resume and teardown.
 */
package com.norlano.lw.xmastree.wallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper engine that renders with OpenGL ES 2.0 through a GLSurfaceView drawing on the
 * engine's own surface. It pauses the rendering while the wallpaper is hidden.
 */
class GLEngine extends WallpaperService.Engine {

    class WallpaperGLSurfaceView extends GLSurfaceView {

        WallpaperGLSurfaceView(Context context) {
            super(context);
        }

        /**
         * GLSurfaceView builds its EGL surface on the holder this returns, so returning the
         * engine's holder makes it draw on the wallpaper surface rather than a window of its own.
         */
        @Override
        public SurfaceHolder getHolder() {
            return getSurfaceHolder();
        }

        void onDestroy() {
            // The view is never added to a window here, so its detach handling is called directly
            // to stop its rendering thread when the engine is destroyed.
            super.onDetachedFromWindow();
        }
    }

    final WallpaperGLSurfaceView glSurfaceView;

    GLEngine(WallpaperService service) {
        // Engine is an inner class of WallpaperService, so it has to be built on the service
        // instance.
        service.super();
        glSurfaceView = new WallpaperGLSurfaceView(service);
        glSurfaceView.setEGLContextClientVersion(2);
    }

    void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        glSurfaceView.setEGLConfigChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize);
    }

    /**
     * GLSurfaceView needs the config chooser set before this call and the render mode set after
     * it.
     */
    void setRenderer(GLSurfaceView.Renderer renderer) {
        glSurfaceView.setRenderer(renderer);
    }

    void setRenderMode(int renderMode) {
        glSurfaceView.setRenderMode(renderMode);
    }

    public void onPause() {
        glSurfaceView.onPause();
    }

    public void onResume() {
        glSurfaceView.onResume();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible) {
            onResume();
        } else {
            onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        glSurfaceView.onDestroy();
    }
}
