/*
 * Stand-in for the native engine (libzplatform.so) and its crypto plugin
 * (libzcryptoplugin_android.so) behind PssActivity's JNI methods. It holds no entitlement id and
 * refuses every licence until a test's own call says otherwise.
 */
package com.zalsario.zsystem.stubs;

import com.ralverio.pssnative.PssActivity;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(PssActivity.class)
public class ShadowPssActivity extends ShadowActivity
{
    public static String dataDir;
    public static String entitlementId;
    public static boolean acceptLicense;
    public static byte[] licenseData;
    public static int shutdowns;

    public static void reset()
    {
        dataDir = null;
        entitlementId = null;
        acceptLicense = false;
        licenseData = null;
        shutdowns = 0;
    }

    @Implementation
    protected void JNI_InitActivity(String theDataDir)
    {
        dataDir = theDataDir;
    }

    @Implementation
    protected String JNI_GetEntitlementID()
    {
        return entitlementId;
    }

    @Implementation
    protected byte[] JNI_GetLicenseData()
    {
        return licenseData;
    }

    /** The crypto plugin's verdict on the store's licence. */
    @Implementation
    protected boolean JNI_SetLicenseData(byte[] license, int size)
    {
        if (!acceptLicense)
            return false;
        licenseData = Arrays.copyOf(license, size);
        return true;
    }

    @Implementation
    protected void JNI_HandleOnShutdown()
    {
        shutdowns++;
    }
}
