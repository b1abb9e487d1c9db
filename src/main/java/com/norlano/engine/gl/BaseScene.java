package com.norlano.engine.gl;

import com.norlano.engine.gl.view.Viewport;

/**
 * A scene driven by a renderer: updated and drawn every frame, told of pauses, resumes and surface
 * changes.
 */
public abstract class BaseScene {

    /**
     * The viewport is accepted but not stored here.
     */
    public BaseScene(Viewport viewport) {
    }

    public abstract void update(float delta);

    public abstract void draw(float delta, float time);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onSurfaceChanged();

    /** The viewport changed size. */
    public void resize() {
        // A size change is handled as a surface change.
        onSurfaceChanged();
    }

    /** A new GL surface was created. */
    public void initGraphics() {
        // A new surface is handled as a resume, so onResume runs for both.
        onResume();
    }
}
