/*
 * Runs a live wallpaper that plays an animation: a still base image fills the screen, and frame
 * images from the assets are drawn over one rectangle of it, chosen by elapsed time. Each engine
 * builds cumulative frame delays once at construction. After that, drawFrame loads the frame that
 * is due, draws both bitmaps scaled and shifted by the home-screen offset, and reposts itself
 * while visible. Playback speed and colour filter come from shared preferences and are re-read on
 * every change, while visibility, surface and offset callbacks all lead into drawFrame.
 */
package com.garmera.android.livewallpapers.winterdeer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifWallpaper extends WallpaperService {
    private static final String TAG = "GIFWALL";
    
    /**
     * The settings screen uses the same file name, so both read and write the same values.
     */
    public static final String SHARED_PREFS_NAME = "preferences";

    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new GifEngine();
    }

    /**
     * Each engine owns its bitmaps, its handler loop and its preference listener; the listener is
     * registered in the constructor and removed in onDestroy.
     */
    class GifEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
        // playback speed in frames per second
         float mPlaybackFps;
         
        /**
         * Last surface size, kept so onSurfaceChanged can tell a real resize from a repeated call.
         */
        int mWidth;
        int mHeight;
            
        boolean mVisible;
        
        // offset of wallpaper in the homescreen
        float mOffsetX;
        
        String mBaseBitmapName = "base-frame.png";
        String mBaseFrameNameFormat = "frames/frame%d.jpg";
        String mDefaultPlaybackFps = "20";
        float mBaseWidth = 640;
        float mBaseHeight = 360;
        /**
         * Area of the base image, in base-image pixels, where each frame bitmap is drawn;
         * drawFrame scales it by the same factor as the base.
         */
        Rect mBaseFramesRect = new Rect(77, 164, 427, 265);
        float mPreviewOffset = 0.5f;
        // "frame:delay" pairs; frames not listed have a delay of 1
        String mDelaysString = "35:3,82:7";
        
        String mFilter;
        
        Bitmap mBaseBitmap;
        
        BitmapFactory.Options mFrameDiffOpts;
        BufferedInputStream mFrameDiffBuffer;
        Bitmap mFrameDiffBitmap;
        
        int[] mDelaySums;
        /**
         * Index of the frame held in mFrameDiffBitmap; -1 means none, which forces the next
         * loadCurrentFrame to decode.
         */
        int mGifLoadedFrame = -1;
        int mGifFramesCount = 0;
        
        /**
         * Time origin of the animation in uptime milliseconds; the frame shown depends only on the
         * time elapsed since this.
         */
        long mStart = -1;
        
        // schedules drawing of the next frame
        private final Handler mHandler = new Handler();
        private final Runnable mDrawFrame = new Runnable() {
            public void run() {
                drawFrame();
            }
        };

        GifEngine() {
            mVisible = false;
         
            mFrameDiffOpts = new BitmapFactory.Options();
            mFrameDiffOpts.inSampleSize = 1;
            
            // Calling the listener directly with a null key loads the initial fps and filter.
            SharedPreferences prefs = GifWallpaper.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(this);
            onSharedPreferenceChanged(prefs, null);
            
            mStart = SystemClock.uptimeMillis();
            
            try {
                if (mBaseBitmapName != null) {
                    InputStream baseStream = getAssets().open(mBaseBitmapName);
                    mBaseBitmap = BitmapFactory.decodeStream(baseStream);
                    baseStream.close();
                }
                
                // The frame count is the number of entries in the frames asset folder, so frames
                // must be numbered from 0 without gaps for the name format to find them.
                mGifFramesCount = getAssets().list("frames").length;
             
                int[] delays = new int[mGifFramesCount];
                
                // default delays
                for (int i=0; i < delays.length; i++)
                    delays[i] = 1;
                
                for (String delayPair : mDelaysString.split(",")) {
                    String[] pair = delayPair.split(":");
                    // Each pair sets delays[frame] = ticks, so every listed frame index must be
                    // below the frame count.
                    delays[Integer.parseInt(pair[0])] = Integer.parseInt(pair[1]);
                }
                
                // compute the sums of the delays
                mDelaySums = new int[delays.length];
                int sum = 0;
                // Running totals: delays {1,3,1} give {1,4,5}, so frame 1 covers ticks 1 up to 4,
                // and the last entry is the loop length.
                for (int i=0; i<delays.length; i++) {
                    sum += delays[i];
                    mDelaySums[i] = sum;
                }
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        
        
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (BuildConfig.DEBUG) Log.v(TAG, "pref changed: " + key + " -> " + prefs.getString(key, "??"));

            mPlaybackFps = Float.parseFloat(prefs.getString("fps", mDefaultPlaybackFps));
            mFilter = prefs.getString("filter", null);
            // Redrawing at once makes a new filter show without waiting for the next scheduled
            // tick.
            drawFrame();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Pending draws are removed so the handler never runs drawFrame on a destroyed engine.
            mHandler.removeCallbacks(mDrawFrame);
            getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
                drawFrame();
            } else {
                // Stops the draw loop while hidden; becoming visible restarts it through
                // drawFrame.
                mHandler.removeCallbacks(mDrawFrame);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            // only if size changes
            if ((width != mWidth || height != mHeight) && mFrameDiffBitmap != null) {
                mFrameDiffBitmap.recycle();
                mFrameDiffBitmap = null;
                // The old bitmap is recycled and the index reset, so the next load decodes a fresh
                // bitmap instead of passing the recycled one as inBitmap.
                mGifLoadedFrame = -1;
            }
            
            mWidth = width;
            mHeight = height;
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            mHandler.removeCallbacks(mDrawFrame);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // A preview has no home-screen scrolling, so a fixed offset is used in its place.
            mOffsetX = isPreview() ? mPreviewOffset : xOffset;
            drawFrame();
        }

        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    loadCurrentFrame();
                    
                    // The larger ratio makes the base cover the whole canvas and crop the
                    // overflow: on 1080x1920, 1080/640 = 1.69 and 1920/360 = 5.33, so the scale is
                    // 5.33 and the base becomes 3413x1920.
                    float scale = Math.max(c.getWidth() / mBaseWidth, c.getHeight() / mBaseHeight);
                    int scaledBaseWidth = (int) (mBaseWidth * scale);
                    int scaledBaseHeight = (int) (mBaseHeight * scale);
                    
                    // mOffsetX runs from 0 to 1 and slides the image from left-aligned to
                    // right-aligned; with the numbers above and an offset of 0.5, xOffset = 0.5 *
                    // (1080 - 3413) = -1166.5.
                    float xOffset = mOffsetX * (c.getWidth() - scaledBaseWidth); // for scrolling effect
                    
                    Paint p = new Paint();
                    p.setAntiAlias(true);
                    p.setFilterBitmap(true);
                    applyFilters(p);
                    
                    if (mBaseBitmap != null)
                        c.drawBitmap(mBaseBitmap, null, new RectF(xOffset, 0, xOffset + scaledBaseWidth, scaledBaseHeight), p);
                    if (mFrameDiffBitmap != null) {
                        // The frame rectangle gets the same scale and offset as the base, so it
                        // stays aligned over its area.
                        RectF destDiffRect = new RectF(xOffset + mBaseFramesRect.left * scale, mBaseFramesRect.top * scale,
                                xOffset + mBaseFramesRect.right * scale, mBaseFramesRect.bottom * scale);
                        c.drawBitmap(mFrameDiffBitmap, null, destDiffRect, p);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The canvas is posted even when loading threw, because a locked canvas must be
                // unlocked before the next lockCanvas.
                if (c != null)
                    try { holder.unlockCanvasAndPost(c); } catch (Exception e) { }
            }

            if (mVisible) {
                // Clearing any queued draw first keeps a single loop running when several
                // callbacks call drawFrame; at 20 fps the delay is 1000 / 20 = 50 ms.
                mHandler.removeCallbacks(mDrawFrame);
                mHandler.postDelayed(mDrawFrame, (int)(1000.0f / mPlaybackFps));
            }
        }
        
        void applyFilters(Paint p) {
            ColorMatrix cm = new ColorMatrix();
            ColorMatrix tmpCm = new ColorMatrix();

            // A null or unknown filter also passes this check but matches no branch, which leaves
            // the identity matrix and unchanged colours.
            if (!"none".equals(mFilter)) {
                if ("toned_down".equals(mFilter))
                    cm.setSaturation(0.5f);
                else if ("sepia".equals(mFilter))
                    cm.set(new float[] {
                            0.393f, 0.769f, 0.189f, 0, 0, 
                            0.349f, 0.686f, 0.168f, 0, 0,
                            0.272f, 0.534f, 0.131f, 0, 0,
                            0,      0,      0,      1, 0});
                else if ("grayscale".equals(mFilter))
                    cm.setSaturation(0);
                else if ("bw".equals(mFilter))
                    cm.set(new float[] { 
                            0.75f, 0.75f, 0.75f, 0, -1, 
                            0.75f, 0.75f, 0.75f, 0, -1,
                            0.75f, 0.75f, 0.75f, 0, -1,
                            0,     0,     0,     1, 0 });
                else if ("polaroid".equals(mFilter))
                    cm.set(new float[] {
                            1.438f,  -0.122f, -0.016f, 0, -0.03f,
                            -0.062f, 1.378f,  -0.016f, 0, -0.05f,
                            -0.062f, -0.122f, 1.483f,  0, -0.02f,
                            0,       0,       0,       1, 0 });
                else if ("red".equals(mFilter)) {
                    // Converting to YUV, rotating about the first axis (which turns the U/V chroma
                    // plane) and converting back shifts hue while keeping brightness; the blue
                    // branch does the same with a larger angle.
                    cm.setRGB2YUV();
                    tmpCm.setRotate(0, 40);
                    cm.postConcat(tmpCm);
                    tmpCm.setYUV2RGB();
                    cm.postConcat(tmpCm);
                }
                else if ("blue".equals(mFilter)) {
                    cm.setRGB2YUV();
                    tmpCm.setRotate(0, 150);
                    cm.postConcat(tmpCm);
                    tmpCm.setYUV2RGB();
                    cm.postConcat(tmpCm);
                }
            }
            p.setColorFilter(new ColorMatrixColorFilter(cm));
        }
        
        @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
        void loadCurrentFrame() throws IOException {
            int nextFrame = 0;
            long delta = SystemClock.uptimeMillis() - mStart;
            // Elapsed time becomes playback ticks wrapped to the loop length: at 20 fps, 130 ms is
            // 2.6 ticks, and with sums {1,4,5} the scan picks frame 1, the first sum above 2.6.
            float time = (delta / (1000f / mPlaybackFps)) % (mDelaySums[mDelaySums.length - 1]);
            
            for (int i = 0; i < mDelaySums.length; i++)
                if (time < mDelaySums[i]) {
                    nextFrame = i;
                    break;
                }

            // only load when necessary
            if (nextFrame != mGifLoadedFrame) {
                String frameName = String.format(mBaseFrameNameFormat, nextFrame);
                BufferedInputStream frameBuffer = new BufferedInputStream(getAssets().open(frameName));
                // Bitmap reuse through inBitmap is only available from Honeycomb, so the SDK level
                // is checked at run time.
                boolean decodeWithBitmap = (Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.HONEYCOMB);
                
                // reuse the previous frame's bitmap where supported
                if (decodeWithBitmap)
                    mFrameDiffOpts.inBitmap = mFrameDiffBitmap;
                
                // Because the options object is shared, inBitmap, when set, lets the decoder write
                // into the previous frame's memory.
                mFrameDiffBitmap = BitmapFactory.decodeStream(frameBuffer, null, mFrameDiffOpts);
                frameBuffer.close();
                mGifLoadedFrame = nextFrame;
            }
        }
    }
}
