/*
 * Downloads per-language speech models into app-private storage, reports whether a model is
 * complete, and speaks text with it. download runs on a worker thread: it saves a zip to the cache
 * directory, sends "progress" events, then deletes the language folder and extracts the zip into
 * it. speak loads a SherpaTts once per language into the loaded map, synthesizes float samples and
 * plays them through the one AudioTrack held in track. delete removes the cached synthesizer under
 * the same lock before it deletes the files. Each public method passes lang through validLang
 * before it builds a path.
 */
package com.valrovex.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * OfflineTts：基于 sherpa-onnx（本地 onnx 语音模型）的离线朗读。
 *
 * 模型存在 app 私有目录 files/tts/<lang>/ 下（*.onnx + tokens.txt + espeak-ng-data/），
 * 按需下载。speak 时本地合成 PCM 用 AudioTrack 播放。
 *
 * 事件：progress { lang, percent }   download 完成后 resolve { ok, installed }
 */
@CapacitorPlugin(name = "OfflineTts")
public class OfflineTtsPlugin extends Plugin {
    private static final String TAG = "OfflineTts";
    /**
     * Cache of loaded synthesizers keyed by lang. It is read and changed only inside
     * synchronized(loaded), and an entry stays until delete removes and releases it.
     */
    private final Map<String, SherpaTts> loaded = new HashMap<>();
    /**
     * The track currently playing. It is guarded by the plugin's own monitor, which both playPcm
     * and its delayed cleanup take.
     */
    private AudioTrack track;

    private File modelDir(String lang) {
        return new File(getContext().getFilesDir(), "tts/" + lang);
    }

    /**
     * The canonical path resolves ".." and symlinks, and the separator is appended so that f must
     * sit strictly below base. For example, base ".../tts" and f ".../tts2/x" fail, and so does
     * base itself. An IOException counts as outside.
     */
    private boolean isInside(File base, File f) {
        try {
            String b = base.getCanonicalPath();
            return f.getCanonicalPath().startsWith(b + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Both paths built from lang must stay inside their parent. "../x" makes the model dir
     * files/x, which is outside tts, so it is rejected. An empty lang gives files/tts itself,
     * which fails the strictly-below test.
     */
    private boolean validLang(String lang) {
        return isInside(new File(getContext().getFilesDir(), "tts"), modelDir(lang))
            && isInside(getContext().getCacheDir(), new File(getContext().getCacheDir(), "tts-" + lang + ".zip"));
    }

    /**
     * Returns the first .onnx file in listing order, or null when the folder is missing. Because
     * listFiles has no defined order, the choice among several .onnx files is not fixed.
     */
    private File findOnnx(File dir) {
        File[] fs = dir.listFiles();
        if (fs == null) return null;
        for (File f : fs) {
            if (f.isFile() && f.getName().endsWith(".onnx")) return f;
        }
        return null;
    }

    /**
     * Checks only that the three names are present. It does not check whether each is a file or a
     * directory, or what it contains.
     */
    private boolean modelExists(String lang) {
        File d = modelDir(lang);
        File[] fs = d.listFiles();
        if (fs == null) return false;
        boolean onnx = false, tokens = false, data = false;
        for (File f : fs) {
            String n = f.getName();
            if (n.endsWith(".onnx")) onnx = true;
            if (n.equals("tokens.txt")) tokens = true;
            if (n.equals("espeak-ng-data")) data = true;
        }
        return onnx && tokens && data;
    }

    @PluginMethod
    public void hasModel(PluginCall call) {
        String lang = call.getString("lang");
        JSObject r = new JSObject();
        // Short-circuit order: validLang runs only for a non-null lang, and the disk check runs
        // only for a valid one.
        r.put("installed", lang != null && validLang(lang) && modelExists(lang));
        call.resolve(r);
    }

    @PluginMethod
    public void download(PluginCall call) {
        String lang = call.getString("lang");
        String url = call.getString("url");
        if (lang == null || url == null) { call.reject("lang/url required"); return; }
        if (!validLang(lang)) { call.reject("invalid lang"); return; }
        // Input errors are rejected on the calling thread. The network work and the extraction run
        // here, and the call is resolved or rejected from this thread.
        new Thread(() -> {
            File tmpZip = new File(getContext().getCacheDir(), "tts-" + lang + ".zip");
            HttpURLConnection c = null;
            InputStream in = null;
            FileOutputStream out = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.connect();
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + code);
                // This is -1 when the server sends no length, and then no progress events are
                // sent.
                int total = c.getContentLength();
                in = c.getInputStream();
                out = new FileOutputStream(tmpZip);
                byte[] buf = new byte[65536];
                long done = 0;
                int r, lastPct = -1;
                while ((r = in.read(buf)) > 0) {
                    out.write(buf, 0, r);
                    done += r;
                    if (total > 0) {
                        // Uses long arithmetic so large files do not overflow. For example,
                        // 3,000,000 of 10,000,000 bytes gives 30.
                        int pct = (int)(done * 100 / total);
                        // Each even percent is reported at most once. A read that jumps across
                        // several percent and lands on an odd value, for example from 6 to 13,
                        // reports nothing for that read.
                        if (pct != lastPct && pct % 2 == 0) {
                            lastPct = pct;
                            JSObject p = new JSObject();
                            p.put("lang", lang);
                            p.put("percent", pct);
                            notifyListeners("progress", p);
                        }
                    }
                }
                // The zip is closed before it is extracted so its bytes are on disk. The finally
                // block closes it again, which does nothing more.
                out.close();
                in.close();
                // 解压到模型目录（覆盖）
                File dest = modelDir(lang);
                // The old model is removed first so its files cannot mix with the new ones. If
                // extraction then fails, the folder is left partial or empty.
                if (dest.exists()) deleteRecursive(dest);
                dest.mkdirs();
                unzip(tmpZip, dest);
                tmpZip.delete();
                JSObject ok = new JSObject();
                ok.put("ok", true);
                // ok is true even when the zip lacked one of the three required names. installed
                // reports the result of that check.
                ok.put("installed", modelExists(lang));
                call.resolve(ok);
            } catch (Exception e) {
                // On any failure the partial zip is removed so a retry starts clean.
                try { tmpZip.delete(); } catch (Exception ignored) {}
                Log.w(TAG, "download failed", e);
                call.reject("download failed: " + e.getMessage());
            } finally {
                try { if (out != null) out.close(); } catch (Exception ignored) {}
                try { if (in != null) in.close(); } catch (Exception ignored) {}
                if (c != null) c.disconnect();
            }
        }).start();
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text");
        String lang = call.getString("lang");
        Double rateD = call.getDouble("rate");
        // A missing rate means 1.0. SherpaTts also maps a rate of zero or below to 1.0.
        float rate = rateD == null ? 1.0f : rateD.floatValue();
        if (text == null || lang == null) { call.reject("text/lang required"); return; }
        if (!validLang(lang)) { call.reject("invalid lang"); return; }
        if (!modelExists(lang)) { call.reject("model_not_installed"); return; }
        new Thread(() -> {
            try {
                SherpaTts tts;
                float[] samples;
                // The cache, loading and synthesis share one lock with delete, so a lang is loaded
                // once and its synthesizer is not released while in use.
                synchronized (loaded) {
                    tts = loaded.get(lang);
                    if (tts == null) {
                        File dir = modelDir(lang);
                        File onnx = findOnnx(dir);
                        // Returning inside the synchronized block releases the lock.
                        if (onnx == null) { call.reject("model_broken"); return; }
                        tts = new SherpaTts();
                        boolean ok = tts.load(onnx.getAbsolutePath(),
                                new File(dir, "tokens.txt").getAbsolutePath(),
                                new File(dir, "espeak-ng-data").getAbsolutePath());
                        // A failed load is not cached, so the next speak tries to load again.
                        if (!ok) { call.reject("load_failed"); return; }
                        loaded.put(lang, tts);
                    }
                    // Synthesis runs under the lock, so speak calls are handled one at a time and
                    // delete waits for them.
                    samples = tts.synthesize(text, rate);
                }
                // SherpaTts returns an empty array on failure, and that case is rejected here.
                if (samples.length == 0) { call.reject("synth_empty"); return; }
                // playPcm returns once playback has started, and it only logs its own errors. The
                // call therefore resolves ok before the audio ends, even if playback failed.
                playPcm(samples, tts.getSampleRate());
                JSObject r = new JSObject();
                r.put("ok", true);
                r.put("samples", samples.length);
                call.resolve(r);
            } catch (Throwable e) {
                Log.w(TAG, "speak failed", e);
                call.reject("speak failed: " + e.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void delete(PluginCall call) {
        String lang = call.getString("lang");
        // An invalid or missing lang still resolves ok and deletes nothing.
        if (lang != null && validLang(lang)) {
            // Waits for any running synthesis before it releases the synthesizer.
            synchronized (loaded) {
                SherpaTts t = loaded.remove(lang);
                if (t != null) t.release();
            }
            deleteRecursive(modelDir(lang));
        }
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }

    // ---- PCM 播放（AudioTrack） ----
    private synchronized void playPcm(float[] samplesF, int sampleRate) {
        short[] pcm = new short[samplesF.length];
        for (int i = 0; i < samplesF.length; i++) {
            // Scales to 16-bit and clamps. For example, 1.2 becomes 39320 and is clamped to 32767,
            // and -1.0 becomes -32767.
            int v = Math.round(samplesF[i] * 32767f);
            if (v > 32767) v = 32767;
            if (v < -32768) v = -32768;
            pcm[i] = (short) v;
        }
        try {
            // Any speech still playing is cut off, so only the newest clip is heard.
            if (track != null) {
                try { track.stop(); } catch (Exception ignored) {}
                try { track.release(); } catch (Exception ignored) {}
                track = null;
            }
            // In static mode the buffer holds the whole clip, at 2 bytes per sample. It is filled
            // once by write before play.
            AudioTrack t = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setBufferSizeInBytes(pcm.length * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build();
            t.write(pcm, 0, pcm.length);
            t.play();
            this.track = t;
            // The length of the clip in milliseconds plus a 300 ms margin. For example, 44100
            // samples at 22050 Hz give 2300. Math.max avoids dividing by zero.
            long dur = pcm.length * 1000L / Math.max(1, sampleRate) + 300;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    synchronized (OfflineTtsPlugin.this) {
                        // A newer playPcm has already released t if track no longer points to it,
                        // so only the current track is stopped here.
                        if (track == t) {
                            try { t.stop(); } catch (Exception ignored) {}
                            try { t.release(); } catch (Exception ignored) {}
                            track = null;
                        }
                    }
                } catch (Exception ignored) {}
            }, dur);
        } catch (Throwable e) {
            Log.w(TAG, "play failed", e);
        }
    }

    // ---- 工具 ----
    private void unzip(File zip, File destDir) throws Exception {
        String canon = destDir.getCanonicalPath();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zin.getNextEntry()) != null) {
                // Backslash separators are treated as "/", so entries written with either
                // separator land in the same place.
                String n = e.getName().replace('\\', '/');
                File out = new File(destDir, n);
                // An entry whose path leaves destDir, such as "../x", aborts the whole extraction,
                // and download reports it as a failure.
                if (!out.getCanonicalPath().startsWith(canon + File.separator)) {
                    throw new Exception("bad zip entry: " + e.getName());
                }
                if (e.isDirectory()) { out.mkdirs(); }
                else {
                    // Parent folders are created because a zip may list a file without a matching
                    // directory entry.
                    out.getParentFile().mkdirs();
                    try (FileOutputStream fo = new FileOutputStream(out)) {
                        int r;
                        while ((r = zin.read(buf)) > 0) fo.write(buf, 0, r);
                    }
                }
                zin.closeEntry();
            }
        }
    }

    /**
     * Children are deleted first because File.delete fails on a directory that is not empty. The
     * results of delete are ignored.
     */
    private void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] fs = f.listFiles();
            if (fs != null) for (File c : fs) deleteRecursive(c);
        }
        f.delete();
    }
}
