/*
 * Replaces the native short-array write of AudioTrack with one that reports every requested short
 * as written, so the host can give a track a 16-bit clip.
 */
package com.valrovex.app;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Android's part that Robolectric's AudioTrack leaves out: a device takes 16-bit PCM written as
 * shorts, so a static track holds its clip and can play. Registered for the host in
 * robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {

    /**
     * The samples are not kept; only the returned count, always the full sizeInShorts, reaches the
     * caller.
     */
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        return sizeInShorts;
    }
}
