package com.jalrerio.autologPro;

import android.app.Activity;

/**
 * Common superclass of the registration and history screens: a plain Activity.
 */
public class BaseActivity extends Activity {
}
