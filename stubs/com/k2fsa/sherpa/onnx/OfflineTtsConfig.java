/* Stand-in for sherpa-onnx's TTS settings (see OfflineTts in this folder). */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    OfflineTtsModelConfig model = new OfflineTtsModelConfig();

    public void setModel(OfflineTtsModelConfig model) { this.model = model; }
}
