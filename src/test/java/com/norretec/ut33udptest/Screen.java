package com.norretec.ut33udptest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its launcher does: the package's launch intent, with the permissions that
 * PermisionUtil asks for already granted.
 */
class Screen {
    static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    static ActivityController<AudioRecordActivity> launch(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new PermisionUtil().PERMISSIONS_STORAGE);
        }
        return Robolectric.buildActivity(AudioRecordActivity.class, launchIntent()).setup();
    }
}
