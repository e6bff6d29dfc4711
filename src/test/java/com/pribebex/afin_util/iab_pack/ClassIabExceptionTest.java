/*
 * Checks that a ClassIabException built from a response code, a message and a cause reports that
 * message directly and through getResult, and keeps the very same cause object.
 */
package com.pribebex.afin_util.iab_pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ClassIabExceptionTest {

    @Test
    public void exceptionCarriesItsResultAndMessage() {
        IllegalStateException cause = new IllegalStateException();
        ClassIabException exception = new ClassIabException(6, "Billing unavailable", cause);
        assertEquals("Billing unavailable", exception.getMessage());
        assertEquals("Billing unavailable", exception.getResult().getMessage());
        assertSame(cause, exception.getCause());
    }
}
