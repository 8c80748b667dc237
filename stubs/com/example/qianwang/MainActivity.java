/*
 * Stand-in for the app's MainActivity (its Flutter activity). The app's screens are not in this
 * repository; this empty Activity only gives the widgets' taps a target to start.
 */
package com.example.qianwang;

import android.app.Activity;

public class MainActivity extends Activity {
}
