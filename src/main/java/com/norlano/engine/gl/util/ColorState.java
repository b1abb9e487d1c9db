package com.norlano.engine.gl.util;

/**
 * A scene's colour state.
 */
public class ColorState {
}
