/*
 * Drives PssActivity on Robolectric as a launcher would, and checks what it does before the game
 * may run. With no store package it shows an error dialog in the device language, and the dialog's
 * button finishes the activity. With the store installed it sends an entitlement check and then a
 * download request for a result, and starts the game only after both succeed. ShadowPssActivity's
 * static fields answer the native calls: each test sets them before launch, and StubRunner resets
 * them before the next test.
 */
package com.ralverio.pssnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.zalsario.zsystem.stubs.ShadowPssActivity;
import com.zalsario.zsystem.stubs.StubRunner;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(StubRunner.class)
public class PssActivityTest
{
    /**
     * gameStarted treats a broadcast with this action as one sign that the game started; the
     * licensed test shows that its data is the app's own package URI.
     */
    private static final String LAUNCHED = "com.sonyericsson.android.intent.action.APPLICATION_LAUNCHED";

    private final Application application = RuntimeEnvironment.getApplication();

    /** Starts PssActivity as the launcher does. */
    private ActivityController<PssActivity> launch()
    {
        // The explicit class name plus MAIN and LAUNCHER make the intent match what a launcher
        // sends.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(application, PssActivity.class.getName());
        // setup() takes the activity through create, start, resume and visible, so the store check
        // and any first store request have already happened when this returns.
        return Robolectric.buildActivity(PssActivity.class, main).setup();
    }

    private void installStore()
    {
        // Registering a package with the store's name makes the shadow package manager report the
        // store as installed; tests that skip this take the error-dialog path.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.ralverio.psstore";
        shadowOf(application.getPackageManager()).installPackage(store);
    }

    private static void answer(Activity activity, IntentForResult request, int resultCode, Intent data)
    {
        // Robolectric matches the intent to the request code it was started with, so
        // onActivityResult sees the code the activity used for that request.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    private boolean gameStarted(Activity activity)
    {
        boolean launched = shadowOf(application).getBroadcastIntents().stream().anyMatch(i -> LAUNCHED.equals(i.getAction()));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Both signs of a started game must agree: the launched broadcast, and a content view
        // whose only child is a SurfaceView. A half start fails here instead of returning either
        // value.
        assertEquals(launched, content.getChildCount() == 1 && content.getChildAt(0) instanceof SurfaceView);
        return launched;
    }

    private static AlertDialog shownDialog()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog could be an older one that was already dismissed, so it must still be
        // showing.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void withoutStoreShowsErrorDialogWhoseButtonFinishes()
    {
        PssActivity activity = launch().get();
        AlertDialog dialog = shownDialog();
        assertEquals("Error", shadowOf(dialog).getTitle());
        assertEquals("An error has occurred.\n(80120001)", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Showing the dialog alone does not finish the activity.
        assertFalse(activity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click reaches its listener through a message on the main looper, so the
        // looper must run before the finish can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The engine receives the app's data directory even when the store is missing.
        assertEquals(application.getApplicationInfo().dataDir, ShadowPssActivity.dataDir);
        assertFalse(gameStarted(activity));
    }

    @Test
    public void licensedStoreAndDownloadStartTheGame()
    {
        installStore();
        // The stub engine now has an entitlement id and licence input, and its crypto plugin
        // accepts the store's licence.
        ShadowPssActivity.entitlementId = "ENT-1";
        ShadowPssActivity.licenseData = new byte[] {1, 2};
        ShadowPssActivity.acceptLicense = true;
        PssActivity activity = launch().get();
        // Nothing starts before the store answers.
        assertFalse(gameStarted(activity));

        IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.ralverio.android.intent.action.CHECK_ENTITLEMENT", check.intent.getAction());
        assertEquals("com.ralverio.psstore", check.intent.getPackage());
        assertEquals("ENT-1", check.intent.getStringExtra("entitlement_id"));
        assertArrayEquals(new byte[] {1, 2}, check.intent.getByteArrayExtra("input_data"));
        // The store's result_data reaches JNI_SetLicenseData, which the stub copies. licenseData
        // changing from {1, 2} to {7, 8, 9} proves the answer passed through.
        answer(activity, check, Activity.RESULT_OK, new Intent().putExtra("result_data", new byte[] {7, 8, 9}));
        assertArrayEquals(new byte[] {7, 8, 9}, ShadowPssActivity.licenseData);

        IntentForResult download = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.ralverio.android.intent.action.DOWNLOAD_ZPAK", download.intent.getAction());
        assertEquals("ENT-1", download.intent.getStringExtra("entitlement_id"));
        assertEquals("PssNative", download.intent.getCharSequenceExtra("app_name").toString());
        assertEquals("com.ralverio.pssnative", download.intent.getStringExtra("return_to_package"));
        assertEquals("com.ralverio.pssnative.PssActivity", download.intent.getStringExtra("return_to_activity"));
        // The default given here is true, so reading false proves the extra was sent as false.
        assertFalse(download.intent.getBooleanExtra("force_download", true));
        answer(activity, download, Activity.RESULT_OK, null);

        assertTrue(gameStarted(activity));
        // The launched broadcast is the first broadcast this test sees.
        Intent launched = shadowOf(application).getBroadcastIntents().get(0);
        assertEquals("package:com.ralverio.pssnative", launched.getDataString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusalsFinishWithoutStartingTheGame()
    {
        installStore();
        // no entitlement id: nothing is asked of the store
        PssActivity activity = launch().get();
        // With a null id the activity finishes during the launch itself.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // acceptLicense is still false after the reset, so the crypto plugin refuses licences
        // until the last case sets it.
        ShadowPssActivity.entitlementId = "ENT-1";
        // the store refuses
        activity = launch().get();
        answer(activity, shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertFalse(gameStarted(activity));

        // the crypto plugin refuses the store's licence
        activity = launch().get();
        answer(activity, shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_OK, new Intent().putExtra("result_data", new byte[] {7}));
        assertTrue(activity.isFinishing());
        // No download request follows a refused licence, and the stub writes licenseData only on
        // acceptance, so it stays null.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(ShadowPssActivity.licenseData);

        // the download is refused
        ShadowPssActivity.acceptLicense = true;
        activity = launch().get();
        answer(activity, shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_OK, new Intent().putExtra("result_data", new byte[] {7}));
        // The first answer gets the licence accepted; this second one, canceled, is the download's
        // answer.
        answer(activity, shadowOf(activity).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertFalse(gameStarted(activity));
    }

    @Test
    public void errorDialogFollowsTheDeviceLanguage()
    {
        // Each row is a language, a country and the expected title. zh_TW and zh_HK expect
        // different titles, so the country takes part in the choice. sw_KE has no text of its own
        // and gets the English title.
        String[][] cases = {
            {"ja", "", "\u30a8\u30e9\u30fc"},
            {"de", "DE", "Fehler"},
            {"zh", "TW", "\u932F\u8AA4"},
            {"zh", "HK", "\u9519\u8BEF"},
            {"sw", "KE", "Error"},
        };
        for (String[] c : cases)
        {
            Locale.setDefault(new Locale(c[0], c[1]));
            launch();
            // The failure message names the case, such as zh_HK.
            assertEquals(c[0] + "_" + c[1], c[2], shadowOf(shownDialog()).getTitle());
        }
    }

    @Test
    public void shutdownReachesTheEngineUntilDestroyed()
    {
        ActivityController<PssActivity> controller = launch();
        // The receiver the activity registered hears broadcasts sent to the application; delivery
        // runs on the main looper, hence the idle.
        application.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowPssActivity.shutdowns);

        controller.destroy();
        // A second shutdown after destroy leaves the count at 1, so the receiver no longer reaches
        // the engine once the activity is destroyed.
        application.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowPssActivity.shutdowns);
    }

    @Test
    public void formatDateTimeGivesDateSpaceTime()
    {
        TimeZone zone = TimeZone.getDefault();
        // Fixing the zone at UTC makes the expected text independent of the host's zone. The
        // instant is a whole minute, 17:06 UTC, shown as 5:06 PM after the date and one space.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try
        {
            assertEquals("3/4/21 5:06 PM", launch().get().formatDateTime(1614877560000L));
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }
}
