package com.tencent.gcloud.permissionmanager;

public final class R {
    private R() {
    }
}
