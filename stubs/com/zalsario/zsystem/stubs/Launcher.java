/*
 * Stand-in for the device's launcher: finds the MAIN/LAUNCHER activity that the manifest declares,
 * starts it on Robolectric through StubRunner and prints what the screen then shows.
 * Run it with: mvn -q test-compile exec:exec
 */
package com.zalsario.zsystem.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(StubRunner.class)
public class Launcher
{
    public static void main(String[] args)
    {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception
    {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo;
        main.setClassName(info.packageName, info.name);
        System.out.println("Starting " + info.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), main).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Intent request = shadowOf(activity).peekNextStartedActivity();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Unlike a device launcher, which simply leaves the activity on screen, this reports a
        // single outcome. It checks, in order, for a dialog, a store request and a game surface,
        // so a showing dialog hides any request sent alongside it.
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println(shadowOf(dialog).getMessage());
            System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
        else if (request != null)
            System.out.println("Request to the store: " + request + " " + request.getExtras());
        else if (content.getChildCount() > 0 && content.getChildAt(0) instanceof SurfaceView)
            System.out.println("Game surface shown");
        else
            System.out.println("Nothing shown; finishing: " + activity.isFinishing());
    }
}
