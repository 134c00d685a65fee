/*
 * Forwards the activity's lifecycle to MSDK code: onCreate hands this activity to
 * PermissionManager, activity results reach the observer's handlers, permission results reach
 * PermissionManager, and onDestroy notifies the handlers.
 */
package com.TORVOZO;

import android.content.Intent;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.FacebookLifeCycleObserver;
import com.tencent.gcloud.permissionmanager.PermissionManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: Unity's activity, which starts the permission manager and hands the
 * results it gets on to the MSDK and permission handlers.
 */
public class MainActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init runs after super.onCreate, so the activity is fully created when the manager
        // receives it.
        PermissionManager.Instance.Init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookLifeCycleObserver.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Handlers hear onDestroy before super.onDestroy, while the activity is still intact.
        FacebookLifeCycleObserver.onDestroy();
        super.onDestroy();
    }
}
