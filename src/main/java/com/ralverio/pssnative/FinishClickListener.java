package com.ralverio.pssnative;

import android.app.Activity;
import android.content.DialogInterface;

/** Ends the activity when the dialog's button is pressed.
*/
class FinishClickListener implements DialogInterface.OnClickListener
{
    private final Activity activity;

    FinishClickListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The which argument is ignored, so any button of the dialog finishes the activity.
        activity.finish();
    }
}
