package com.norlano.engine.gl.view;

/**
 * The screen area a scene draws into: get(0..3) are its left, top, right and bottom edges.
 */
public interface Viewport {

    int getWidth();

    int getHeight();

    /**
     * In Screen, get(2) and get(3) equal getWidth() and getHeight().
     */
    int get(int index);
}
