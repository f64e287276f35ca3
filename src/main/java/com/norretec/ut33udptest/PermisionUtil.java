/*
 * Checks and requests the runtime permissions the app uses. isGranted treats every permission as
 * held below API 23 (Marshmallow), where runtime permissions don't apply, and otherwise needs each
 * entry to be granted. requestPermission asks for the whole array under the given request code
 * only when at least one entry is missing.
 */
package com.norretec.ut33udptest;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

/**
 * 权限申请工具类
 */

public class PermisionUtil {
    /**
     * The order matters: AudioRecordActivity reads only the first grant result, which belongs to
     * RECORD_AUDIO.
     */
    public String[] PERMISSIONS_STORAGE = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public final static int CAMERA_REQUEST_CODE = 1;

    public boolean isGranted(String[] PERMISSIONS, Activity context) {
        return !isMarshmallow() || isAllGranted(PERMISSIONS, context);
    }


    private boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private boolean isAllGranted(String[] PERMISSIONS, Activity context) {
        // Returns false at the first permission not granted, so an empty array counts as all
        // granted.
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermission(String[] PERMISSIONS, int type, Activity context) {
        if (!isGranted(PERMISSIONS, context)) {
            if (!ActivityCompat
                    .shouldShowRequestPermissionRationale(context, PERMISSIONS + "")) {
                ActivityCompat.requestPermissions(context, PERMISSIONS, type);
            }
        }
    }
}
