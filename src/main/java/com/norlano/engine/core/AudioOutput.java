package com.norlano.engine.core;

/**
 * Where a renderer's sound goes.
 */
public interface AudioOutput {
}
