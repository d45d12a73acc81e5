/* Stand-in for sherpa-onnx's synthesized audio (see OfflineTts in this folder). */
package com.k2fsa.sherpa.onnx;

public class GeneratedAudio {
    private final float[] samples;

    GeneratedAudio(float[] samples) { this.samples = samples; }

    public float[] getSamples() { return samples; }
}
