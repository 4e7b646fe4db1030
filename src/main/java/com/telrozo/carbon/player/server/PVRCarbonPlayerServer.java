/*
 * A NativeActivity that, on creation, asks for any permissions it lacks and adds an empty
 * FrameLayout on top of the window, so SurfaceViews can later be placed over the native surface.
 * addView, resizeView, raiseView and removeView share that layout, and each posts its change to
 * the UI thread. They rely on onCreate having already set mainLayout, which is null before then.
 * addView blocks its caller until the new surface can be drawn on.
 */
package com.telrozo.carbon.player.server;

import android.app.NativeActivity;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

public class PVRCarbonPlayerServer extends NativeActivity
{
    /**
     * Holds the SurfaceViews made by addView; a view's position among its children sets its
     * stacking order.
     */
    FrameLayout mainLayout = null;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    /**
     * Must be called off the UI thread: the task is posted there, but the latch is counted down
     * only by later surface callbacks, which a blocked UI thread could never deliver. Returns null
     * if waiting or the task fails.
     */
    protected SurfaceView addView(final int x, final int y, final int width, final int height)
    {
        // Counted down once on surface creation and once on the first size change
        final CountDownLatch latch = new CountDownLatch(2);

        final FutureTask<SurfaceView> task = new FutureTask<>(new Callable<SurfaceView>() {
            @Override
            public SurfaceView call() throws Exception {

                SurfaceView surfaceView = new SurfaceView(getApplicationContext());

                // Places this surface above the window's own surface, so it is drawn over the
                // native content.
                surfaceView.setZOrderOnTop(true);

                SurfaceHolder holder = surfaceView.getHolder();

                holder.addCallback(new SurfaceHolder.Callback() {

                    @Override
                    public void surfaceCreated(SurfaceHolder surfaceHolder) {

                        latch.countDown();
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int surfaceWidth, int surfaceHeight) {

                        latch.countDown();
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    }
                });

                holder.setFormat(PixelFormat.OPAQUE);
                holder.setKeepScreenOn(true);


                // A zero or negative size, as in addView(10, 20, 0, 0), skips the fixed buffer
                // size, and the surface then takes the size the layout gives it.
                if(width > 0 && height > 0)
                {
                    holder.setFixedSize(width, height);
                }

                FrameLayout.LayoutParams layoutParams =
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT
                        );
                // Left and top margins inside the FrameLayout put the view's top-left corner at
                // (x, y).
                layoutParams.setMargins(x, y, 0, 0);
                mainLayout.addView(surfaceView, layoutParams);

                return surfaceView;
            }
        });

        this.runOnUiThread(task);

        SurfaceView surface;

        try
        {
            // Waiting on the latch before get means the returned surface has been created and
            // sized, so it is ready to draw on.
            latch.await();
            surface = task.get();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            surface = null;
        }

        return surface;
    }

    protected void resizeView(final SurfaceView surfaceView, final int width, final int height)
    {
        if(surfaceView != null)
        {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Changes only the buffer size; the layout position set by addView stays as it
                    // is.
                    surfaceView.getHolder().setFixedSize(width, height);
                }
            });
        }
    }

    protected void raiseView(final SurfaceView surfaceView)
    {
        if(surfaceView != null)
        {
            // The last child of a FrameLayout is drawn topmost, so if it is already this surface,
            // no UI-thread post is needed.
            int count = mainLayout.getChildCount();
            View view = mainLayout.getChildAt(count - 1);

            if(view != surfaceView)
            {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainLayout.bringChildToFront(surfaceView);
                    }
                });
            }
        }
    }

    protected void removeView(final SurfaceView surfaceView)
    {
        if(surfaceView != null)
        {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainLayout.removeView(surfaceView);
                }
            });
        }
    }

    public void requestPermissions()
    {
        String[] permissions = new String[] {
                android.Manifest.permission.INTERNET
        };

        List<String> listPermissionsNeeded = new ArrayList<>();

        for (String permission : permissions)
        {
            // Only permissions not yet granted are collected, so the request below lists just
            // those, and it is skipped when none are missing.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);
            }
        }

        if (!listPermissionsNeeded.isEmpty())
        {
            ActivityCompat.requestPermissions(
                    this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_ID_MULTIPLE_PERMISSIONS);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestPermissions();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        mainLayout = new FrameLayout(this);

        // addContentView keeps the activity's existing content and lays the new layout over it.
        this.getWindow().addContentView(mainLayout, layoutParams);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        super.surfaceCreated(holder);
        // Keeps the screen on while the native surface exists, as addView does for each added
        // surface.
        holder.setKeepScreenOn(true);
    }
}
