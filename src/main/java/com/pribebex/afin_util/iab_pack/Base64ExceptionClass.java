/*
 * Checked exception that holds only an optional message; the no-argument form leaves the message
 * null.
 */
package com.pribebex.afin_util.iab_pack;

public class Base64ExceptionClass extends Exception {
    private static final long serialVersionUID = 1L;

    public Base64ExceptionClass() {
    }

    public Base64ExceptionClass(String message) {
        super(message);
    }
}
