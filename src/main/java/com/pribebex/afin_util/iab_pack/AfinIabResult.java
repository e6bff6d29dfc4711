/*
 * Immutable value built once for each billing call; both fields are final and set only in the
 * constructor.
 */
package com.pribebex.afin_util.iab_pack;

/**
 * The result of an in-app-billing call: its response code and a message about it.
 */
public class AfinIabResult {
    private final int response;
    private final String message;

    public AfinIabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
