/*
 * Checked exception that wraps an AfinIabResult: every constructor chains to the result-and-cause
 * one, which takes the message from the result and stores the result for getResult.
 */
package com.pribebex.afin_util.iab_pack;

public class ClassIabException extends Exception {
    AfinIabResult mResult;

    public ClassIabException(AfinIabResult r) {
        this(r, null);
    }

    public ClassIabException(int response, String message) {
        this(new AfinIabResult(response, message));
    }

    public ClassIabException(AfinIabResult r, Exception cause) {
        // A null result throws here, before anything is stored.
        super(r.getMessage(), cause);
        mResult = r;
    }

    public ClassIabException(int response, String message, Exception cause) {
        this(new AfinIabResult(response, message), cause);
    }

    public AfinIabResult getResult() {
        return mResult;
    }
}
