/* Stand-in for sherpa-onnx's VITS model settings (see OfflineTts in this folder). */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsVitsModelConfig {
    String model = "";
    String tokens = "";
    String dataDir = "";

    public void setModel(String model) { this.model = model; }

    public void setTokens(String tokens) { this.tokens = tokens; }

    public void setDataDir(String dataDir) { this.dataDir = dataDir; }
}
