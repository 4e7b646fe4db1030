/*
 * Stand-in for the native player library, which is not in this repo and is not rebuilt: a
 * Robolectric shadow of android.app.NativeActivity. Its onCreate does only the Java side of
 * NativeActivity's own (the window's surface is handed to the activity) and then Activity's own
 * onCreate; no native code is looked up or loaded.
 */
package com.telrozo.carbon.player.server;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
    @RealObject
    private NativeActivity realActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState)
    {
        realActivity.getWindow().takeSurface(realActivity);
        // Unlike NativeActivity, this stub loads no native library and takes no input queue.
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector
    {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
