package com.norlano.engine.core.gl;

/**
 * The renderer's geometry state, made anew on each GL surface.
 */
public class Geometry {
}
