/*
 * Presents a surface size as a viewport whose left and top edges are 0; setSize changes what every
 * getter returns from then on.
 */
package com.norlano.engine.core.platform;

import com.norlano.engine.gl.view.Viewport;

import javax.microedition.khronos.opengles.GL10;

/**
 * The device screen, or the surface the renderer draws on, as a scene's viewport.
 */
public class Screen implements Viewport {

    int width, height;
    GL10 gl;

    public Screen(int width, int height) {
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setGL(GL10 gl) {
        this.gl = gl;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int get(int index) {
        // For a 1080 by 1920 surface, get(2) is 1080 and get(3) is 1920; indices 0, 1 and any
        // other give 0.
        return index == 2 ? width : index == 3 ? height : 0;
    }
}
