/*
 * Stand-in for sherpa-onnx's OfflineTts, which no package registry serves: its engine is native
 * Android code running VITS models that nothing here can run. Loading fails, as a failed load
 * does, when a file or folder that the config names is missing; speech comes from Debian's
 * espeak-ng (on the PATH), at a rate scaled by speed, as floats in [-1, 1].
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class OfflineTts {
    private static final int ESPEAK_WORDS_PER_MINUTE = 175;

    private int sampleRate;
    private boolean released;

    public OfflineTts(AssetManager assetManager, OfflineTtsConfig config) {
        // assetManager is ignored and paths are checked on disk, where sherpa-onnx reads them from
        // assets when one is given.
        OfflineTtsVitsModelConfig vits = config.model.vits;
        if (!new File(vits.model).isFile() || !new File(vits.tokens).isFile()
                || !new File(vits.dataDir).isDirectory()) {
            throw new IllegalArgumentException("model files missing: " + vits.model);
        }
        // An empty text gives just the header, which tells the rate that espeak-ng speaks at.
        speak("", 1.0f);
    }

    public int sampleRate() { return sampleRate; }

    /**
     * sid is ignored here; sherpa-onnx selects the speaker by it.
     */
    public GeneratedAudio generate(String text, int sid, float speed) {
        if (released) throw new IllegalStateException("released");
        return new GeneratedAudio(speak(text, speed));
    }

    /**
     * Only sets a flag here; sherpa-onnx frees its native engine.
     */
    public void release() { released = true; }

    private float[] speak(String text, float speed) {
        File wav = null;
        try {
            wav = File.createTempFile("tts", ".wav");
            int wpm = Math.round(ESPEAK_WORDS_PER_MINUTE * speed);
            Process p = new ProcessBuilder("espeak-ng", "-s", String.valueOf(wpm),
                    "-w", wav.getAbsolutePath(), "--", text).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IllegalStateException("espeak-ng exit " + p.exitValue());
            return readWav(Files.readAllBytes(wav.toPath()));
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("espeak-ng failed: " + e.getMessage(), e);
        } finally {
            if (wav != null) wav.delete();
        }
    }

    /** 16-bit PCM WAV: the fmt chunk gives the rate, the data chunk the samples. */
    private float[] readWav(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        b.position(12);
        while (b.remaining() >= 8) {
            String id = new String(bytes, b.position(), 4, StandardCharsets.US_ASCII);
            int size = b.getInt(b.position() + 4);
            int body = b.position() + 8;
            if (id.equals("fmt ")) sampleRate = b.getInt(body + 4);
            if (id.equals("data")) {
                int n = Math.min(size, bytes.length - body) / 2;
                float[] out = new float[n];
                for (int i = 0; i < n; i++) out[i] = b.getShort(body + 2 * i) / 32768f;
                return out;
            }
            b.position(body + size);
        }
        throw new IllegalStateException("no audio data");
    }
}
