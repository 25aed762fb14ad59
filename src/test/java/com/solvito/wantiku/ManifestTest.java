/*
 * Checks under Robolectric, without a device, that the app's manifest defines the permission named
 * in the generated Manifest class, that its declaring package is the app id com.solvito.zikao, and
 * that the app itself requests that permission.
 */
package com.solvito.wantiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void theAppDeclaresAndHoldsTheServicesPermission() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // A permission that isn't defined makes getPermissionInfo throw NameNotFoundException,
        // which fails the test through the throws clause.
        assertEquals("com.solvito.zikao", pm.getPermissionInfo(Manifest.permission.permission, 0).packageName);
        // Without GET_PERMISSIONS, requestedPermissions is left null and asList would throw
        // instead of failing the assertion.
        PackageInfo app = pm.getPackageInfo("com.solvito.zikao", PackageManager.GET_PERMISSIONS);
        assertTrue(Arrays.asList(app.requestedPermissions).contains(Manifest.permission.permission));
    }
}
