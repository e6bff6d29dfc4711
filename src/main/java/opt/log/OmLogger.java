/*
 * Stateless singleton wrapper over android.util.Log, used through logger: info maps to Log.i,
 * debug to Log.d and error to Log.e.
 */
package opt.log;

import android.util.Log;

/**
 * The app's logger. Every message goes to android.util.Log; the one-argument forms use TAG.
 */
public class OmLogger {
    private static final String TAG = "OmLogger";

    public static final OmLogger logger = new OmLogger();

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public void error(String message) {
        Log.e(TAG, message);
    }
}
