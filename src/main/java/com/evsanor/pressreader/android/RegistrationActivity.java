package com.evsanor.pressreader.android;

import android.app.Activity;

/** Registration of a new account (issue #12). */
public class RegistrationActivity extends Activity {
}
