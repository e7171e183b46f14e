package com.rendalin.shoply;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Pictures of codes, pages served on 127.0.0.1 and remote-config "server" values for the tests. */
public class TestSupport {

    /** Lets a frame pass on the main looper, so that posted work runs and views are laid out. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** While busy holds, at most tries times, waits 20 ms for background work and runs what it posted. */
    public static void idleWhile(BooleanSupplier busy, int tries) throws InterruptedException {
        for (int i = 0; i < tries && busy.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The bottom navigation's selected tab. */
    public static int tab() {
        return MainActivity.bottomNav.getSelectedItemId();
    }

    /** A PNG of the code with a white margin, as a camera or the gallery would give it. */
    public static File codePicture(BarcodeFormat format, String text) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 300, format == BarcodeFormat.QR_CODE ? 300 : 150);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++)
            for (int y = 0; y < matrix.getHeight(); y++)
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        File file = File.createTempFile("code", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Serves the page at every path of a new server on 127.0.0.1; returns its address. */
    public static String serve(String html) throws Exception {
        return serve(html, new CountDownLatch(0), new CountDownLatch(0));
    }

    /** As serve(html), but the first request counts asked down, then waits until answer is down. */
    public static String serve(String html, CountDownLatch asked, CountDownLatch answer) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            try {
                if (asked.getCount() > 0) {
                    asked.countDown();
                    answer.await();
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Writes "server" values for the remote-config stand-in and points remoteconfig.file at them. */
    public static void remoteConfig(String properties) throws Exception {
        File file = File.createTempFile("remote", ".properties");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(properties);
        }
        System.setProperty("remoteconfig.file", file.getPath());
    }
}
