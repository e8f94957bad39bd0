/*
 * Robolectric tests of MyBannerService. The service fetches a banner list over HTTP, stores it
 * under "flutter." keys in the FlutterSharedPreferences file, and caches the listed pictures in
 * the app's external "banner" folder. setUp serves a PNG, a JPEG and a one-byte .gif from a
 * temporary folder with BannerServer. It also routes the JVM's plain HTTP through that server with
 * proxy system properties, so requests reach it whatever host they name. Results that appear later
 * are polled for with await().
 */
package com.dalbelia.id_guardian.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dalbelia.id_guardian.SplashActivity;
import com.sun.net.httpserver.HttpServer;

import bannerhost.BannerServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J3: MyBannerService against the banner server stand-in, and the cache rules. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private File served, cache;
    private SharedPreferences flutter;

    @Before
    public void setUp() throws Exception {
        served = tmp.newFolder("served");
        // a.png is 8×4 and b.jpg is 6×6; c.gif holds one byte and is not an image.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", new File(served, "a.png"));
        ImageIO.write(new BufferedImage(6, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(served, "b.jpg"));
        Files.write(new File(served, "c.gif").toPath(), new byte[]{1});
        // Port 0 lets the system pick a free port, read back by proxyTo.
        server = BannerServer.start(served, 0);
        proxyTo(server);
        Context app = RuntimeEnvironment.getApplication();
        cache = new File(app.getExternalFilesDir(null), "banner");
        flutter = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void proxyTo(HttpServer server) {
        // System properties outlive a test, so each setUp, and the non-JSON test, points them at
        // the server in use.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // This polls up to 200 rounds of 50 ms, about 10 s, idling the main looper so posted work
        // runs; the last idle and assert turn a timeout into a failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private void startService() {
        // startCommand(0, 1) delivers the start with flags 0 and start id 1.
        Robolectric.buildService(MyBannerService.class).create().startCommand(0, 1);
    }

    private File cached(String name, String content) throws Exception {
        cache.mkdirs();
        // "cached" is 6 UTF-8 bytes, so a cached file still 6 bytes long was not fetched again.
        return Files.write(new File(cache, name).toPath(), content.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    @Test
    public void splashServiceStoresTheListAndCachesThePictures() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric does not run started services, so the service is built from the intent the
        // splash started.
        MyBannerService service = Robolectric.buildService(MyBannerService.class, intent).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        await(() -> new File(cache, "a.png").exists() && new File(cache, "b.jpg").exists()
                && flutter.contains("flutter.banner_path"));
        // The list reply is stored exactly as received; the path has a trailing slash, and the
        // one-byte c.gif is listed but not left in the cache.
        assertEquals("{\"data\":[\"upload/banner/a.png\",\"upload/banner/b.jpg\",\"upload/banner/c.gif\"]}",
                flutter.getString("flutter.banner_list", null));
        assertEquals(cache.getPath() + "/", flutter.getString("flutter.banner_path", null));
        assertFalse(new File(cache, "c.gif").exists());
    }

    @Test
    public void moreThanThirtyCachedFilesAreAllDeleted() throws Exception {
        File a = cached("a.png", "cached");
        // The 30 old files plus a.png make 31, over the limit.
        for (int i = 0; i < 30; i++) {
            cached("old" + i + ".jpg", "old");
        }
        startService();
        // With more than thirty files, all are deleted, including the listed a.png, which is then
        // fetched again; so its length changes and only the fetched a.png and b.jpg remain.
        await(() -> new File(cache, "b.jpg").exists() && a.length() != 6 && flutter.contains("flutter.banner_path"));
        String[] names = cache.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"a.png", "b.jpg"}, names);
    }

    @Test
    public void cachedFilesNoneOfWhichIsListedAreDeleted() throws Exception {
        // A lone file that is not in the list is deleted.
        File old = cached("old.jpg", "old");
        startService();
        await(() -> new File(cache, "a.png").exists() && new File(cache, "b.jpg").exists());
        assertFalse(old.exists());
    }

    @Test
    public void cachedFilesAreKeptWhenOneIsListed() throws Exception {
        // Because a listed file is already cached, nothing is deleted: the unlisted file stays and
        // a.png keeps its 6 bytes.
        File a = cached("a.png", "cached");
        File old = cached("old.jpg", "old");
        startService();
        await(() -> new File(cache, "b.jpg").exists() && flutter.contains("flutter.banner_path"));
        assertTrue(old.exists());
        assertEquals(6, a.length());
    }

    @Test
    public void aReplyThatIsNotJsonIsStoredRawAndNothingIsFetched() throws Exception {
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This server answers every path with the same HTML body.
        busy.createContext("/", exchange -> {
            byte[] body = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        busy.start();
        proxyTo(busy);
        try {
            startService();
            await(() -> flutter.contains("flutter.banner_list"));
            // The pause gives any wrongly started fetch time to run before checking that the cache
            // folder was never created.
            Thread.sleep(300);
            assertEquals("<html>busy</html>", flutter.getString("flutter.banner_list", null));
            assertFalse(cache.exists());
        } finally {
            busy.stop(0);
        }
    }
}
