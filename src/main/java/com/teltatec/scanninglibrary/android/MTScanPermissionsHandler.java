/*
 * Checks one runtime permission through ContextCompat against PackageManager.PERMISSION_GRANTED.
 */
package com.teltatec.scanninglibrary.android;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class MTScanPermissionsHandler {

    // Whether the app holds the permission.
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
