/*
 * Answers whether the app holds the runtime permissions and the usage access that its screens rely
 * on. Each single check compares ContextCompat.checkSelfPermission with PERMISSION_GRANTED. The
 * two combined checks join a pair of single checks with a short-circuit and, so the second check
 * is skipped when the first fails. Usage access is an app op rather than a runtime permission, so
 * it has its own path.
 */
package com.jalvovan.fonebalance.utils;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** CALL_PHONE, the permission the permission screens ask for. */
    public static boolean hasCallPermission(Context context) {
        return isGranted(context, Manifest.permission.CALL_PHONE);
    }

    public static boolean hasContactsPermission(Context context) {
        return isGranted(context, Manifest.permission.READ_CONTACTS);
    }

    public static boolean hasStoragePermission(Context context) {
        return isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** SEND_SMS, the permission ProfileFragment asks for. */
    public static boolean hasSmsPermission(Context context) {
        return isGranted(context, Manifest.permission.SEND_SMS);
    }

    public static boolean hasFineLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The permissions onboarding asks for and requires (AskPermissionFragment): call and storage.
     * OnBoardingTutorialActivity skips the tutorial for a user who finished onboarding with these.
     */
    public static boolean hasPermissions(Context context) {
        return hasCallPermission(context) && hasStoragePermission(context);
    }

    /**
     * The permissions the app needs before its main screens: the call permission and contacts
     * (the same pair SplashScreenActivity checks).
     */
    public static boolean hasRequiredPermissions(Context context) {
        return hasCallPermission(context) && hasContactsPermission(context);
    }

    /** Usage access (the GET_USAGE_STATS app op), which NetworkStatsManager needs for other apps. */
    public static boolean hasUsageStatsPermission(Context context) {
        // Before Lollipop there is no usage-access op to check, so the answer is always true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Without the AppOps service the op cannot be read, so access counts as not granted.
        if (appOps == null) {
            return false;
        }
        // checkOpNoThrow reports a mode instead of throwing when the op cannot be checked.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        // MODE_DEFAULT means the op itself decides nothing, so from Marshmallow on the
        // PACKAGE_USAGE_STATS permission decides. Before Marshmallow, a default mode falls through
        // to the last line and gives false.
        if (mode == AppOpsManager.MODE_DEFAULT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
