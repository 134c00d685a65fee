package com.tencent.mna;

public final class R {
    private R() {
    }
}
