package com.evsanor.pressreader.android;

import android.app.Activity;

/**
 * The user's library of ordered and advised issues (issue #7).
 */
public class MyLibrary extends Activity {
}
