package com.teltevan.lame;

public final class R {
    private R() {
    }
}
