/*
 * Writes the validity end straight into PrefMgr's shared preferences and checks isValidityExpired.
 * It counts as expired when no value is stored and when the end is one second in the past, and not
 * expired when the end is a minute ahead.
 */
package com.pribebex.afn_utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefMgrTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void storeValidityEnd(long end) {
        // commit writes synchronously, so the PrefMgr created on the next line already reads the
        // new value.
        context.getSharedPreferences(PrefMgr.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putLong(PrefMgr.VALIDITY_END, end).commit();
    }

    @Test
    public void validityCountsAsExpiredUntilAnEndAheadIsStored() {
        assertTrue(new PrefMgr(context).isValidityExpired());
        storeValidityEnd(System.currentTimeMillis() - 1000);
        assertTrue(new PrefMgr(context).isValidityExpired());
        storeValidityEnd(System.currentTimeMillis() + 60000);
        assertFalse(new PrefMgr(context).isValidityExpired());
        // With a current validity stored, the password is not reported as invalid.
        assertFalse(new PrefMgr(context).isPasswordInvalid());
    }
}
