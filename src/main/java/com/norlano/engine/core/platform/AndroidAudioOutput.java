/*
 * Holds what sound output on the device needs: a context, the platform audio manager and a volume
 * for each of the left and right channels, all fixed at construction.
 */
package com.norlano.engine.core.platform;

import android.content.Context;
import android.media.AudioManager;

import com.norlano.engine.core.AudioOutput;

/**
 * Sound through the device's audio, at the given left and right volumes.
 */
public class AndroidAudioOutput implements AudioOutput {

    final Context context;
    final AudioManager audioManager;
    final float leftVolume, rightVolume;

    public AndroidAudioOutput(Context context, AudioManager audioManager, float leftVolume, float rightVolume) {
        this.context = context;
        this.audioManager = audioManager;
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }
}
