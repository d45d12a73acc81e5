package com.valrovex.app;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;

/**
 * 基于 sherpa-onnx 的离线 TTS 合成器（OfflineTts API）。
 *
 * 模型由 OfflineTtsPlugin 下载到 app 私有目录，本类从该路径加载。
 * 需要三者：.onnx 模型、tokens.txt、espeak-ng-data/。
 */
public class SherpaTts {
    private OfflineTts tts;
    /**
     * 22050 is the default until a model loads. After that it is the model's own rate, which
     * playback must use.
     */
    private int sampleRate = 22050;

    /**
     * 加载一个 VITS 模型。
     * @return true 加载成功；false 失败（调用方据此报错）。
     */
    public boolean load(String modelPath, String tokensPath, String dataDir) {
        // A model loaded earlier is released first, so loading again does not leak it.
        release();
        try {
            OfflineTtsVitsModelConfig vits = new OfflineTtsVitsModelConfig();
            vits.setModel(modelPath);
            vits.setTokens(tokensPath);
            vits.setDataDir(dataDir);

            OfflineTtsModelConfig model = new OfflineTtsModelConfig();
            model.setVits(vits);
            // Each loaded model uses two inference threads.
            model.setNumThreads(2);

            OfflineTtsConfig config = new OfflineTtsConfig();
            config.setModel(model);

            // No asset manager is passed, so the paths are read as ordinary files on disk.
            tts = new OfflineTts(null, config);
            sampleRate = tts.sampleRate();
            return true;
        } catch (Throwable t) {
            // On failure tts stays null, so synthesize returns an empty array.
            tts = null;
            return false;
        }
    }

    public int getSampleRate() { return sampleRate; }

    /** 合成文本为 PCM float 采样；失败或未加载时返回空数组。 */
    public float[] synthesize(String text, float speed) {
        OfflineTts t = tts;
        if (t == null) return new float[0];
        try {
            // Uses speaker id 0. A non-positive speed becomes 1.0.
            GeneratedAudio audio = t.generate(text, 0, speed <= 0 ? 1.0f : speed);
            return audio.getSamples();
        } catch (Throwable e) {
            return new float[0];
        }
    }

    public void release() {
        // tts is set to null afterwards, so a second call does nothing.
        try { OfflineTts t = tts; if (t != null) t.release(); } catch (Throwable ignored) {}
        tts = null;
    }
}
