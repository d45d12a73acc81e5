/*
 * Runs the offline TTS plugin against a local HTTP server on a loopback port. The server offers a
 * valid model archive, an archive with an entry that climbs out of its folder, and a 404. The
 * first test takes a language from not installed through a download with progress events, speaking
 * and deleting. The second checks that a bad archive, an HTTP error and path-like language codes
 * are refused and leave nothing outside the files directory.
 */
package com.valrovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OfflineTtsPluginTest extends HostedTest {
    private HttpServer server;

    /**
     * Arguments alternate entry name and text content: zip("a", "x", "b", "y") writes entries a
     * and b, each encoded as UTF-8.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Each context answers every request with the fixed status and body, sending the body's length
     * as the response length.
     */
    private void serve(String path, int status, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A megabyte of random bytes from a fixed seed gives the same large model entry on every
        // run, big enough that more than one progress event is expected.
        byte[] weights = new byte[1_000_000];
        new Random(1).nextBytes(weights);
        // ISO-8859-1 turns each byte into one char, but zip() encodes as UTF-8, so every byte at
        // 0x80 or above becomes two bytes and the entry grows to about 1.5 MB.
        String model = new String(weights, "ISO-8859-1");
        serve("/en.zip", 200, zip("en-model.onnx", model, "tokens.txt", "a 1\n", "espeak-ng-data/phontab", "x"));
        serve("/evil.zip", 200, zip("tokens.txt", "a 1\n", "../../evil.txt", "x"));
        serve("/gone.zip", 404, new byte[0]);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private JSObject download(String lang, String path) throws Exception {
        // The options are built by concatenation, so lang goes in unescaped; "../x" is still a
        // plain JSON string.
        return host.call("OfflineTts", "download", "{\"lang\":\"" + lang + "\",\"url\":\"" + url(path) + "\"}");
    }

    @Test
    public void downloadSpeakAndDeleteAModel() throws Exception {
        assertFalse(ok("OfflineTts", "hasModel", "{\"lang\":\"en\"}").getBool("installed"));
        assertEquals("model_not_installed", rejected("OfflineTts", "speak", "{\"text\":\"hi\",\"lang\":\"en\"}"));

        // Progress events come back with this call's callbackId, and host.messages keeps them; the
        // filter below finds them by methodName.
        host.call("OfflineTts", "addListener", "{\"eventName\":\"progress\"}");
        // download returns the raw answer, so data and error are read directly rather than through
        // ok and rejected.
        JSObject done = download("en", "/en.zip");
        assertTrue(done.toString(), done.getJSObject("data").getBool("ok"));
        assertTrue(done.getJSObject("data").getBool("installed"));
        List<Integer> percents = host.messages.stream().filter(m -> "addListener".equals(m.getString("methodName")))
                .map(m -> m.getJSObject("data").getInteger("percent")).collect(Collectors.toList());
        // More than one event and a final 100 show both intermediate progress and completion.
        assertTrue(percents.toString(), percents.size() > 1 && percents.get(percents.size() - 1) == 100);
        assertTrue(new File(app.getFilesDir(), "tts/en/espeak-ng-data/phontab").isFile());
        assertTrue(ok("OfflineTts", "hasModel", "{\"lang\":\"en\"}").getBool("installed"));

        int shortText = ok("OfflineTts", "speak", "{\"text\":\"Hello.\",\"lang\":\"en\"}").getInteger("samples");
        int longText = ok("OfflineTts", "speak",
                "{\"text\":\"Hello, it is time to review today's words.\",\"lang\":\"en\",\"rate\":1.0}").getInteger("samples");
        assertTrue(shortText + " < " + longText, shortText > 1000 && longText > shortText);
        // Reads the plugin's private track field by reflection to check that playback started.
        AudioTrack track = ReflectionHelpers.getField(host.bridge().getPlugin("OfflineTts").getInstance(), "track");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertEquals("text/lang required", rejected("OfflineTts", "speak", "{\"lang\":\"en\"}"));

        ok("OfflineTts", "delete", "{\"lang\":\"en\"}");
        assertFalse(ok("OfflineTts", "hasModel", "{\"lang\":\"en\"}").getBool("installed"));
        assertFalse(new File(app.getFilesDir(), "tts/en").exists());
    }

    @Test
    public void badDownloadsAndLangsAreRejected() throws Exception {
        String evil = download("en", "/evil.zip").getJSObject("error").getString("message");
        assertTrue(evil, evil.startsWith("download failed: bad zip entry"));
        // Extracted under tts/en, ../../evil.txt would resolve to evil.txt at the root of the
        // files directory, which is where this looks.
        assertFalse(new File(app.getFilesDir(), "evil.txt").exists());
        assertEquals("download failed: HTTP 404", download("en", "/gone.zip").getJSObject("error").getString("message"));
        assertEquals("invalid lang", download("../x", "/en.zip").getJSObject("error").getString("message"));
        // A lang that climbs out of the tts folder reports not installed instead of finding the
        // folder itself.
        assertFalse(ok("OfflineTts", "hasModel", "{\"lang\":\"../tts\"}").getBool("installed"));
    }
}
