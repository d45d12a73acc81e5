/*
 * Replaces MediaPlayer.create with attributes. The new create sets the attributes, points at the
 * raw resource's android.resource URI and prepares synchronously, returning null if any step
 * throws. setAudioAttributes is dropped once the player is prepared. The URI has the same form as
 * the one AppHost registers media info for.
 */
package com.valrovex.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Android's part that Robolectric's MediaPlayer leaves out: audio attributes take effect only when
 * set before prepare(), so later ones are ignored, and create() with attributes sets them first.
 * Registered for the host in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class ShadowPreparedMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    protected static MediaPlayer create(Context context, int resid, AudioAttributes audioAttributes, int audioSessionId) {
        MediaPlayer player = new MediaPlayer();
        try {
            // Set before prepare, so the isPrepared guard in setAudioAttributes lets them through.
            player.setAudioAttributes(audioAttributes);
            player.setDataSource("android.resource://" + context.getPackageName() + "/" + resid);
            player.prepare();
            return player;
        } catch (Exception e) {
            // Any failure, such as no media info for the URI, gives null, as the platform create
            // does.
            return null;
        }
    }

    @Implementation
    protected void setAudioAttributes(AudioAttributes attributes) {
        if (!isPrepared()) super.setAudioAttributes(attributes);
    }
}
