/*
 * Robolectric tests drive the PVRCarbonPlayerServer activity through the launcher intent and check
 * its layout, its INTERNET request, its surface callback and the view helpers addView, resizeView,
 * raiseView and removeView. Each test builds a fresh activity through start(), so view state does
 * not carry between tests, though a permission granted on the application holds for the rest of
 * that test. The addView and resizeView tests call from a worker thread and then idle the main
 * looper by hand, since Robolectric runs posted UI work only when that looper is idled.
 */
package com.telrozo.carbon.player.server;

import static android.Manifest.permission.INTERNET;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PVRCarbonPlayerServerTest
{
    /**
     * Resolves the launch intent from the package manager and asserts it names this activity, so a
     * manifest whose launcher entry points elsewhere fails here; setup() then takes the activity
     * through create, start and resume.
     */
    private static PVRCarbonPlayerServer start()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(PVRCarbonPlayerServer.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(PVRCarbonPlayerServer.class, launch).setup().get();
    }

    @Test
    public void launcherStartsActivityWithLayoutOverContent()
    {
        PVRCarbonPlayerServer activity = start();

        // mainLayout is expected to sit directly under the window's content frame.
        assertSame(activity.findViewById(android.R.id.content), activity.mainLayout.getParent());
        assertEquals(R.mipmap.ic_launcher, activity.getApplicationInfo().icon);
        assertEquals(R.drawable.banner, activity.getApplicationInfo().banner);
    }

    @Test
    public void asksForInternetOnlyWhileNotGranted()
    {
        // On the first start INTERNET is not granted, so a request for exactly that one permission
        // is expected, carrying the activity's request code.
        PermissionsRequest request = shadowOf(start()).getLastRequestedPermission();
        assertArrayEquals(new String[] {INTERNET}, request.requestedPermissions);
        assertEquals(PVRCarbonPlayerServer.REQUEST_ID_MULTIPLE_PERMISSIONS, request.requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(INTERNET);
        // Once granted, a fresh activity must make no request at all, so the last requested
        // permission is null.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void nativeWindowKeepsScreenOnAndReachesNativeActivity()
    {
        SurfaceHolder holder = mock(SurfaceHolder.class);
        PVRCarbonPlayerServer activity = start();
        activity.surfaceCreated(holder);
        verify(holder).setKeepScreenOn(true);
        // The holder is read by field name through reflection, so renaming mCurSurfaceHolder
        // breaks this test at run time rather than at compile time.
        assertSame(holder, ReflectionHelpers.getField(activity, "mCurSurfaceHolder"));
    }

    @Test
    public void addViewReturnsOnlyOnceSurfaceIsCreatedAndChanged() throws Exception
    {
        PVRCarbonPlayerServer activity = start();
        // addView runs on a worker thread because it blocks until the surface is ready; called on
        // the test thread it would block before the looper could be idled.
        FutureTask<SurfaceView> added = new FutureTask<>(() -> activity.addView(10, 20, 640, 360));
        new Thread(added).start();
        // Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each round so
        // the posted view insertion runs, and stops as soon as a child appears.
        for (int tries = 0; tries < 500 && activity.mainLayout.getChildCount() == 0; tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SurfaceView view = (SurfaceView) activity.mainLayout.getChildAt(0);
        FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();

        // Firing surfaceCreated alone must not release the caller; the 100 ms pause gives it time
        // to return if it did.
        holder.getCallbacks().forEach(callback -> callback.surfaceCreated(holder));
        Thread.sleep(100);
        assertFalse(added.isDone());
        // Only this surfaceChanged callback lets addView return the view.
        holder.emitSurfaceChanged(0, 640, 360);

        assertSame(view, added.get(5, TimeUnit.SECONDS));
        assertTrue(view.isZOrderedOnTop());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // The margins 10 and 20 come from the x and y arguments.
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
    }

    @Test
    public void addViewInterruptedWhileWaitingReturnsNull() throws Exception
    {
        PVRCarbonPlayerServer activity = start();
        // The slot starts with a non-null view, so the null check shows addView really returned
        // null rather than never assigning.
        SurfaceView[] result = {new SurfaceView(activity)};
        Thread caller = new Thread(() -> result[0] = activity.addView(0, 0, 0, 0));
        caller.start();
        // Interrupting right after start hits the caller while it waits for a surface that no
        // callback here will create.
        caller.interrupt();
        caller.join(5000);
        assertNull(result[0]);
    }

    @Test
    public void resizeViewSetsFixedSizeOnUiThread() throws Exception
    {
        PVRCarbonPlayerServer activity = start();
        SurfaceHolder holder = mock(SurfaceHolder.class);
        SurfaceView view = new SurfaceView(activity) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
        Thread caller = new Thread(() -> activity.resizeView(view, 320, 240));
        caller.start();
        caller.join();
        // After the caller finishes the size is still unset, which shows resizeView only posts the
        // work; idling the main looper then runs it.
        verify(holder, never()).setFixedSize(320, 240);

        shadowOf(Looper.getMainLooper()).idle();
        verify(holder).setFixedSize(320, 240);
    }

    @Test
    public void raiseViewBringsItInFront()
    {
        PVRCarbonPlayerServer activity = start();
        SurfaceView view = new SurfaceView(activity);
        activity.mainLayout.addView(view);
        activity.mainLayout.addView(new SurfaceView(activity));

        activity.raiseView(view);
        // With two children, raising the first moves it to index 1, the top of the stack.
        assertSame(view, activity.mainLayout.getChildAt(1));
    }

    @Test
    public void removeViewTakesItOut()
    {
        PVRCarbonPlayerServer activity = start();
        SurfaceView view = new SurfaceView(activity);
        activity.mainLayout.addView(view);

        activity.removeView(view);
        assertEquals(0, activity.mainLayout.getChildCount());
    }

    @Test
    public void nullViewsAreIgnored()
    {
        PVRCarbonPlayerServer activity = start();
        // Null views must be accepted without an exception and leave the layout empty.
        activity.resizeView(null, 1, 1);
        activity.raiseView(null);
        activity.removeView(null);
        assertEquals(0, activity.mainLayout.getChildCount());
    }
}
