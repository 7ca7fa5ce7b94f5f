/*
 * Loads the native platform and crypto libraries, then allows the game to start only after a
 * separate store app passes two chained checks. onCreate reads an entitlement id and license input
 * from native code and sends them to the store's entitlement check. That result's bytes go back to
 * native code, and on success a download check is started. When the download result is OK after
 * the first result has arrived, gameStartAllowed becomes true and StartGame runs. A failed step
 * calls finish(), and a missing store app brings up a localized error dialog.
 */
package com.ralverio.pssnative;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.zalsario.zsystem.jni.ZActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class PssActivity extends ZActivity
{
    private native String JNI_GetEntitlementID();

    private native byte[] JNI_GetLicenseData();

    /**
     * Must be called after the libraries are loaded in onCreate, and before the entitlement id and
     * license data are read from native code.
     */
    private native void JNI_InitActivity(String dataDir);

    private native boolean JNI_SetLicenseData(byte[] license, int size);

    /**
     * Holds the bytes returned by the entitlement check, which are passed to native code together
     * with their length.
     */
    private byte[] resultData = null;
    private String entitlementId = null;

    /**
     * AllowGameStart reports this flag, and it becomes true only in the download-result branch of
     * onActivityResult.
     */
    private boolean gameStartAllowed = false;
    private boolean resultReceived = false;
    private boolean gameStarted = false;
    /**
     * Set when the store's check activity cannot be started; a failed result then does not finish
     * the activity, so the error dialog stays up.
     */
    private boolean psstoreMissing = false;
    /**
     * Created with a reference to this activity, registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver shutdownReceiver = new ShutdownReceiver(this);

    /**
     * Package-private, so other classes in this package can call it as well as this class.
     */
    final native void JNI_HandleOnShutdown();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //add a custom receiver to receive shutdown signals
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        // The receiver is registered before any library loading or checks, so shutdown signals are
        // received from the start.
        registerReceiver(shutdownReceiver, filter);

        psstoreMissing = false;

        boolean finishing = false;

        ApplicationInfo applicationInfo = getApplicationInfo();
        if (applicationInfo == null)
        {
            // The activity is only marked to end here; finish() runs after super.onCreate at the
            // end of the method.
            finishing = true;
        }

        // check to see if zplatform_android was packaged into the apk
        String packageName = getPackageName();
        // A copy of the platform library packaged under the app's own data lib directory takes
        // precedence over the system copy. System.load needs an absolute path.
        String path = "/data/data/" + packageName + "/lib/libzplatform.so";
        File platform  = new File(path);
        if (platform.exists())
        {
            System.load(platform.toString());
        }
        else
        {
            // otherwise it is accessible as a shared library from the system
            System.load("/system/lib/libzplatform.so");
        }

        // crypto plugin is always loaded from the app's lib dir
        String pathToPlugin = applicationInfo.dataDir + "/lib/libzcryptoplugin_android.so";
        // Both libraries must be loaded before the native calls below, since native methods cannot
        // be linked until their library is loaded.
        System.load(pathToPlugin);

        JNI_InitActivity(applicationInfo.dataDir);

        entitlementId = JNI_GetEntitlementID();
        byte[] inputData = JNI_GetLicenseData();

        // Three paths follow. With the store present and no entitlement id, the activity ends.
        // With the store present and a check that cannot start, the error dialog is shown. Without
        // the store app, only the dialog is shown and the activity stays open behind it.
        if (isPackageInstalled("com.ralverio.psstore"))
        {
            if (entitlementId == null)
            {
                finishing = true;
            }
            else
            {
                // initiateLicenseCheck returns false only after catching
                // ActivityNotFoundException, and that catch also sets psstoreMissing.
                if (!initiateLicenseCheck(entitlementId, inputData))
                {
                    psstoreAlertDialog();
                    if (!psstoreMissing)
                    {
                        finishing = true;
                    }
                }
            }
        }
        else
        {
            psstoreAlertDialog();
        }

	// finish() is called only after super.onCreate has run.
	super.onCreate(savedInstanceState);
        if (finishing)
            finish();  // cause this activity to end
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registerReceiver call in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(shutdownReceiver);
        super.onDestroy();
    }

    @Override
    protected boolean AllowGameStart()
    {
        // Stays false until the download check returns OK after the entitlement result has been
        // received.
        return gameStartAllowed;
    }

    @Override
    protected void StartGame()
    {
        // Builds an opaque "package:<this package>" URI and broadcasts it as the launch
        // announcement before the base class starts the game.
        Uri resource = new Uri.Builder().scheme("package").opaquePart(getPackageName()).build();
        Intent bcintent = new Intent("com.sonyericsson.android.intent.action.APPLICATION_LAUNCHED");
        bcintent.setData(resource);
        sendBroadcast(bcintent);

        super.StartGame();
    }

    public String formatDateTime(long millis)
    {
        Date date = new Date(millis);
        // Uses the user's date and time formats from the system settings, joined by one space,
        // e.g. a date part followed by a time part.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This branch handles the entitlement check result. A non-OK result ends the activity
        // unless the store was found missing. An OK result's bytes go to native code, and the
        // download check starts only if native code accepts them.
        if (requestCode == 19941203)
        {
            if (resultCode != RESULT_OK)
            {
                if (!psstoreMissing)
                    finish();
            }
            else
            {
                resultReceived = true;

                resultData = data.getByteArrayExtra("result_data");
                boolean success = JNI_SetLicenseData(resultData, resultData.length);

                if (!success)
                {
                    finish();
                }
                else if (!initiateDownloadCheck(entitlementId))
                {
                    finish();
                }
            }
        }
        else if (requestCode == 20000305)
        {
            // This branch handles the download check result. The game starts only if the
            // entitlement result arrived earlier, so a download result alone changes nothing.
            if (resultCode != RESULT_OK)
            {
                finish();
            }
            else
            {
                if (resultReceived)
                {
                    gameStartAllowed = true;
                    gameStarted = true;
                    StartGame();
                }
            }
        }
    }

    /**
    * @param entitlement_id The entitlement id to check
    */
    private boolean initiateLicenseCheck(String entitlement_id, byte[] inputData)
    {
        boolean initiated = false;
        Intent intent = new Intent("com.ralverio.android.intent.action.CHECK_ENTITLEMENT");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits resolution to the store app, so only that package can answer the
        // entitlement action.
        intent.setPackage("com.ralverio.psstore");
        intent.putExtra("entitlement_id", entitlement_id);
        intent.putExtra("input_data", inputData);

        try {
            // Results come back to onActivityResult under this request code.
            startActivityForResult(intent, 19941203);
            initiated = true;
        } catch (ActivityNotFoundException e) {
            //no PSStore installed
            psstoreMissing = true;
            psstoreAlertDialog();
        }

        return initiated;
    }

    private boolean initiateDownloadCheck(String entitlement_id)
    {
        boolean initiated = false;

        ApplicationInfo applicationInfo = getApplicationInfo();
        if (applicationInfo == null)
        {
            return initiated;
        }

        // This intent has no setPackage, so any activity that handles the action can resolve it.
        // The return_to extras name this package and activity class.
        Intent downloadIntent = new Intent("com.ralverio.android.intent.action.DOWNLOAD_ZPAK");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("entitlement_id", entitlement_id);
        downloadIntent.putExtra("app_name", getPackageManager().getApplicationLabel(applicationInfo));
        downloadIntent.putExtra("return_to_package", getPackageName());
        downloadIntent.putExtra("return_to_activity", getComponentName().getClassName());
        downloadIntent.putExtra("force_download", false);

        try
        {
            startActivityForResult(downloadIntent, 20000305);
            initiated = true;
        }
        catch (ActivityNotFoundException e)
        {
            // something went wrong but we aren't giving the details
            initiated = false;
        }

        return initiated;
    }

    /**
    * Check if the application package is installed. Note that this will only work on installed packages.
    *
    * @return true if the package is installed else false.
    **/
    private boolean isPackageInstalled(String packagename)
    {
        boolean installed = false;
        PackageManager pm = getPackageManager();

        try
        {
            // Flags of 0 ask only for the basic info. Any package the package manager does not
            // know throws NameNotFoundException.
            pm.getApplicationInfo(packagename, 0);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            installed = false;
        }
        return installed;
    }

    protected void psstoreAlertDialog()
    {
        // get localization data and create message dialog
        Locale locale = Locale.getDefault();
        // The language code is the lookup key, except for Chinese. Chinese maps to the table's
        // "zhTW" or "zhCN" keys: zh_TW gives "zhTW", zh_HK gives "zhCN", and fr_CA gives "fr".
        String localeName = locale.getLanguage();
        String countryName = locale.toString();
        if (locale.getLanguage().equals("zh"))
        {
        if (countryName.equals("zh_TW"))
        {
            localeName = "zhTW";
        }
        else // zhCN, zhHK, zhSG and zhMO all fall here
        {
            localeName = "zhCN";
        }
        }
        // A linear search in which the first entry with a matching language wins. A language
        // missing from the table, such as "xx", falls back to entry 0.
        int index = 0;
        while (index < localizedMessages.length &&
        !localeName.equals(localizedMessages[index].language))
        {
            index++;
        }
        if (index >= localizedMessages.length)
        {
            // fall back to the default entry
            index = 0;
        }
        ErrorMessage dlgmsg = localizedMessages[index];

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog cannot be cancelled, so the back key cannot dismiss it; only the positive
        // button can.
        builder.setTitle(dlgmsg.title)
        .setMessage(dlgmsg.message)
        .setCancelable(false)
        .setPositiveButton(dlgmsg.buttonLabel, new FinishClickListener(this))
        .show();
    }

    // localized string type and list
    private static ErrorMessage[] localizedMessages = { // note, a default string must always be first
        new ErrorMessage("en", "Error", "An error has occurred.\n(80120001)", "OK"),
        new ErrorMessage("ja", "\u30a8\u30e9\u30fc", "\u30a8\u30e9\u30fc\u304c\u8d77\u304d\u307e\u3057\u305f\u3002\n(80120001)", "OK"),
        new ErrorMessage("fr", "Erreur", "Une erreur est survenue.\n(80120001)", "OK"),
        new ErrorMessage("es", "Error", "Se ha producido un error.\n(80120001)", "OK"),
        new ErrorMessage("de", "Fehler", "Ein Fehler ist aufgetreten.\n(80120001)", "O. K."),
        new ErrorMessage("it", "Errore", "Si \u00E8 verificato un errore.\n(80120001)", "OK"),
        new ErrorMessage("nl", "Fout", "Er is een fout opgetreden.\n(80120001)", "OK"),
        new ErrorMessage("pt", "Erro", "Ocorreu um erro.\n(80120001)", "OK"),
        new ErrorMessage("pt", "Erro", "Ocorreu um erro.\n(80120001)", "OK"),
        new ErrorMessage("ru", "\u041E\u0448\u0438\u0431\u043A\u0430", "\u041F\u0440\u043E\u0438\u0437\u043E\u0448\u043B\u0430 \u043E\u0448\u0438\u0431\u043A\u0430.\n(80120001)", "OK"),
        new ErrorMessage("pl", "B\u0142\u0105d", "Wyst\u0105pi\u0142 b\u0142\u0105d.\n(80120001)", "OK"),
        new ErrorMessage("fi", "Virhe", "Virhe on tapahtunut.\n(80120001)", "OK"),
        new ErrorMessage("da", "Fejl", "Der er opst\u00E5et en fejl.\n(80120001)", "OK"),
        new ErrorMessage("nb", "Feil", "Det har oppst\u00E5tt en feil.\n(80120001)", "OK"),
        new ErrorMessage("no", "Feil", "Det har oppst\u00E5tt en feil.\n(80120001)", "OK"),
			  new ErrorMessage("sv", "Fel", "Ett fel har intr\u00E4ffat.\n(80120001)", "OK"),
			  new ErrorMessage("ko", "\uC5D0\uB7EC", "\uC5D0\uB7EC\uAC00 \uBC1C\uC0DD\uD588\uC2B5\uB2C8\uB2E4.\n(80120001)", "OK"),
			  new ErrorMessage("zhCN", "\u9519\u8BEF", "\u53D1\u751F\u4E86\u9519\u8BEF\u3002\n(80120001)", "OK"),
			  new ErrorMessage("zhTW", "\u932F\u8AA4", "\u767C\u751F\u932F\u8AA4\u3002\n(80120001)", "OK"),
    };
}
