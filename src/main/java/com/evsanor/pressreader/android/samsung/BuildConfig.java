package com.evsanor.pressreader.android.samsung;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
