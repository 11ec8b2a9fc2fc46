/*
 * Stand-in for Chaquopy's AndroidPlatform (com.chaquo.python.android.AndroidPlatform). The real one
 * sets up the embedded interpreter inside the app; this one only marks the platform that
 * Python.start is given, the work being done by the stand-in Python class beside it.
 */
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public AndroidPlatform(Context context) {}
}
