package com.norlano.engine.gl;

/**
 * What a scene is handed to reach its settings and resources.
 */
public interface SceneSettings {
}
