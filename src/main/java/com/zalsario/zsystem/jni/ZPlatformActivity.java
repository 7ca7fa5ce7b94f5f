package com.zalsario.zsystem.jni;

import android.app.Activity;

/** The Activity that the native engine runs in and that ZActivityVideo plays for.
*/
public class ZPlatformActivity extends Activity
{
}
