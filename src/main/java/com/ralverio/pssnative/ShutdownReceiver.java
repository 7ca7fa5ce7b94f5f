/*
 * A broadcast receiver bound to one PssActivity that passes the device shutdown broadcast on to
 * that activity's native shutdown handler.
 */
package com.ralverio.pssnative;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tells the native engine that the device is shutting down.
*/
class ShutdownReceiver extends BroadcastReceiver
{
    private final PssActivity activity;

    ShutdownReceiver(PssActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any other action that reaches this receiver is ignored.
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction()))
            activity.JNI_HandleOnShutdown();
    }
}
