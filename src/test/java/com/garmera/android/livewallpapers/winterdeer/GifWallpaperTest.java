/*
 * Runs GifWallpaper's engine in Robolectric with native graphics and checks its output pixel by
 * pixel. A proxy SurfaceHolder lets the engine draw into a plain bitmap. Each test calls show to
 * create, size and reveal the surface, sets a scroll offset, then moves the main looper's clock
 * forward with idle so the engine's scheduled draws run. Screen pixels are compared with the
 * centre colour of the base image or of a frame image. The tests cover frame timing, scrolling,
 * pausing, speed, filters and closing of asset streams.
 */
package com.garmera.android.livewallpapers.winterdeer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifWallpaperTest {
    private GifWallpaper service;
    private GifWallpaper.GifEngine engine;
    /**
     * Clock reading taken just before the test's engine is built; the speed test counts elapsed
     * frames from it.
     */
    private long start;
    /**
     * Count of open streams before the test engine exists, so the final check in the frame test
     * sees only streams the engine left open.
     */
    private int streams;
    /**
     * Returned by the engine's isPreview override; a test sets it to get the picker's preview
     * layout.
     */
    private boolean preview;
    // The picker's surface: null until it exists, as on a device.
    private Bitmap screen;
    /**
     * Counts lockCanvas calls that handed out a canvas, so a test can prove that nothing was drawn
     * while the surface was gone.
     */
    private int draws;
    /**
     * Only lockCanvas gets an answer, and only while screen exists: a canvas over that bitmap.
     * Every other holder call returns null.
     */
    private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
            new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                if (!method.getName().equals("lockCanvas") || screen == null)
                    return null;
                draws++;
                return new Canvas(screen);
            });

    @Before
    public void startEngine() {
        // setupService runs the service's onCreate. Its own engine is only type-checked, and the
        // test builds a GifEngine subclass bound to that service so it can supply the holder and
        // the preview flag.
        service = Robolectric.setupService(GifWallpaper.class);
        streams = openStreams();
        assertTrue(service.onCreateEngine() instanceof GifWallpaper.GifEngine);
        start = SystemClock.uptimeMillis();
        engine = service.new GifEngine() {
            @Override
            public SurfaceHolder getSurfaceHolder() {
                return holder;
            }

            @Override
            public boolean isPreview() {
                return preview;
            }
        };
    }

    private void show(int width, int height) {
        // screen is set before the callbacks so that any lockCanvas they trigger already has a
        // bitmap.
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The calls follow a device's order: surface created, then sized, then made visible.
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
    }

    // The asset manager counts the streams that are open on it.
    private int openStreams() {
        // The field is private, so it is read by reflection.
        return ReflectionHelpers.getField(service.getAssets(), "mNumRefs");
    }

    private int asset(String name) throws IOException {
        try (InputStream in = service.getAssets().open(name)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Each picture is identified by the colour at its centre, so the tests sample screen
            // points where that colour is expected.
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
    }

    private int frame(int index) throws IOException {
        return asset("frames/frame" + index + ".jpg");
    }

    private int base() throws IOException {
        return asset("base-frame.png");
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    @Test
    public void playsTheFramesOverTheBaseAtTheirDelays() throws IOException {
        show(1080, 1920);
        // An offset of 0.5 centres the base horizontally.
        engine.onOffsetsChanged(0.5f, 0, 0, 0, 0, 0);
        // Scaled by 1920/360 the base covers the screen, and the frame's area spans its whole
        // width from y 875 to 1413.
        assertEquals(base(), screen.getPixel(0, 0));
        assertEquals(base(), screen.getPixel(1079, 1919));
        assertEquals(base(), screen.getPixel(540, 870));
        for (int tick = 0; tick <= 91; tick++) {
            // Frame 35 holds 3 ticks and frame 82 holds 7; after 91 ticks the loop starts over.
            int expected = tick < 35 ? tick : tick < 38 ? 35 : tick < 84 ? tick - 2 : tick < 91 ? 82 : 0;
            assertEquals("tick " + tick, frame(expected), screen.getPixel(540, 880));
            assertEquals("tick " + tick, frame(expected), screen.getPixel(0, 1410));
            // One 50 ms step is one tick at the default speed.
            idle(50);
        }
        // The base and every frame were read, and each stream was closed again.
        assertEquals(streams, openStreams());
    }

    @Test
    public void scrollsWithTheHomeScreenButNotInThePreview() throws IOException {
        show(1080, 1920);
        // At offset 0 the base's left edge shows: its frame area starts 77 base pixels (411 on screen) in.
        engine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
        // x 405 lies just left of the frame area's edge at 411, and x 416 just inside it.
        assertEquals(base(), screen.getPixel(405, 1100));
        assertEquals(frame(0), screen.getPixel(416, 1100));
        // At offset 1 its right edge shows, and the frame area lies off screen to the left.
        engine.onOffsetsChanged(1, 0, 0, 0, 0, 0);
        assertEquals(base(), screen.getPixel(0, 1100));
        assertEquals(base(), screen.getPixel(1079, 1100));

        preview = true;
        engine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
        // With preview set, the same offset leaves frame 0 across the whole row at y 1100, so the
        // preview does not follow the home screen's offset.
        assertEquals(frame(0), screen.getPixel(0, 1100));
        assertEquals(frame(0), screen.getPixel(1079, 1100));
    }

    @Test
    public void stopsWhenHiddenAndResumesAtTheCurrentTime() throws IOException {
        show(1080, 1920);
        engine.onOffsetsChanged(0.5f, 0, 0, 0, 0, 0);
        // Two 50 ms ticks pass, so frame 2 is the one left on screen when the engine is hidden.
        idle(100);
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(holder);
        int drawn = draws;
        idle(1000);
        // No canvas was taken while the engine was hidden and had no surface.
        assertEquals(drawn, draws);
        assertEquals(frame(2), screen.getPixel(540, 1100));

        show(1080, 1920);
        // 100 ms before hiding plus 1000 ms hidden is 1100 ms, which is 22 ticks of 50 ms: the
        // animation jumps to the current time instead of continuing from frame 2.
        assertEquals(frame(22), screen.getPixel(540, 1100));
        // Turned to landscape: scale 3, the base fills the screen and the frame spans x 231-1281, y 492-795.
        screen = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1920, 1080);
        // x 225 lies just left of the frame area's edge at 231.
        assertEquals(base(), screen.getPixel(225, 640));
        assertEquals(frame(22), screen.getPixel(240, 640));
        assertEquals(frame(22), screen.getPixel(1270, 790));
    }

    @Test
    public void speedPickedOnTheSettingsScreenReachesTheEngine() throws IOException {
        show(1080, 1920);
        engine.onOffsetsChanged(0.5f, 0, 0, 0, 0, 0);
        GifWallpaperSettings settings = Robolectric.buildActivity(GifWallpaperSettings.class).setup().get();
        // The speed travels only through the shared preferences that the settings screen writes;
        // the engine is not called directly.
        GifWallpaperSettingsTest.pick(settings, "fps", "10");
        // At 10 fps it draws every 100 ms, each frame lasting twice the default's 50 ms.
        for (int i = 0; i < 10; i++) {
            idle(100);
            // For example, 300 ms after start the expected frame is 300 / 100 = 3.
            assertEquals(frame((int) ((SystemClock.uptimeMillis() - start) / 100)), screen.getPixel(540, 1100));
        }
    }

    @Test
    public void eachFilterChangesTheColoursAsItSays() throws IOException {
        show(1080, 1920);
        engine.onOffsetsChanged(0.5f, 0, 0, 0, 0, 0);
        int plain = screen.getPixel(540, 1100);
        SharedPreferences prefs = service.getSharedPreferences(GifWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        for (String filter : service.getResources().getStringArray(R.array.prefFilterValues)) {
            // There is no idle between commit and the pixel read, so the engine must redraw
            // synchronously when the preference changes.
            prefs.edit().putString("filter", filter).commit();
            int c = screen.getPixel(540, 1100);
            if (filter.equals("none")) {
                assertEquals(plain, c);
            } else {
                assertNotEquals(filter, plain, c);
                // The grey filters must give equal red, green and blue channels.
                if (filter.equals("grayscale") || filter.equals("bw")) {
                    assertEquals(filter, Color.red(c), Color.green(c));
                    assertEquals(filter, Color.green(c), Color.blue(c));
                }
            }
        }
        // A value that is not in the list must draw the same as "none".
        prefs.edit().putString("filter", "unknown").commit();
        assertEquals(plain, screen.getPixel(540, 1100));
    }
}
