/*
 * Reads resource files from the app's bundled assets; a name missing from the assets makes open
 * throw an IOException rather than return null.
 */
package com.norlano.engine.core.platform;

import android.content.res.AssetManager;

import com.norlano.engine.core.ResourceOpener;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens resource files from the app's assets.
 */
public class AssetOpener implements ResourceOpener {

    final AssetManager assets;

    public AssetOpener(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public InputStream open(String fileName) throws IOException {
        return assets.open(fileName);
    }
}
