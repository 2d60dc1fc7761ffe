package com.evsanor.pressreader.android;

import android.app.Activity;

/** Accounts screen for builds without Samsung SSO (issue #4). */
public class Accounts extends Activity {
}
