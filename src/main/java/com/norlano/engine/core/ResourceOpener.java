package com.norlano.engine.core;

import com.norlano.engine.gl.SceneSettings;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the program's resource files by name.
 */
public interface ResourceOpener extends SceneSettings {

    /**
     * A missing or unreadable file throws IOException; the caller owns and closes the returned
     * stream.
     */
    InputStream open(String fileName) throws IOException;
}
