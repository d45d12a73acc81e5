/* Stand-in for sherpa-onnx's model settings (see OfflineTts in this folder). */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    OfflineTtsVitsModelConfig vits = new OfflineTtsVitsModelConfig();
    /**
     * numThreads is never read in this stub.
     */
    int numThreads = 1;

    public void setVits(OfflineTtsVitsModelConfig vits) { this.vits = vits; }

    public void setNumThreads(int numThreads) { this.numThreads = numThreads; }
}
