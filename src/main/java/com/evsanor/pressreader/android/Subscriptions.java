package com.evsanor.pressreader.android;

import android.app.Activity;

/**
 * Auto-delivery setting and the user's current subscriptions (issue #6).
 */
public class Subscriptions extends Activity {
}
