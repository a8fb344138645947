package com.belribex.anycam;

import android.app.Activity;

/**
 * The settings screen. UpdateDialog only compares its host's class name with this one.
 */
public class SettingActivity extends Activity {
}
