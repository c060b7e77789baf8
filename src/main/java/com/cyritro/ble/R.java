package com.cyritro.ble;

public final class R {
    private R() {}
}
