/*
 * Names renderer states; it has a single constant, Initialized.
 */
package com.norlano.engine.core.platform;

public enum RendererState {
    Initialized
}
