/*
 * Builds the connect activity under Robolectric, calls refresh on its server list fragment, and
 * drives RobolectricHost until the server list shows at least one row, then prints the window's
 * visible text to standard output. The host is created before the activity because its constructor
 * registers the OpenVPN service binder for bindService, so binds made during the activity's setup
 * can be answered.
 */
package com.pribebex.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.project_afin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here: mvn test -Dtest=ConnectActivityLauncher. It pulls
 * to refresh once, as a user would, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityLauncher {

    @Test
    public void launch() throws Exception {
        RobolectricHost host = new RobolectricHost();
        ConnectActivityAfin activity = Robolectric.buildActivity(ConnectActivityAfin.class).setup().get();
        activity.serverListFragment.onRefresh();
        RecyclerView list = activity.findViewById(R.id.list_view_server_list);
        // runUntil gives up after ten seconds, and its result is ignored here, so the screen is
        // printed even if no row ever arrived.
        host.runUntil(() -> list.getChildCount() > 0);
        System.out.println("---- screen ----");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Prints each shown text on a line of its own, and each server row on one line.
     */
    private static void print(View view) {
        // RecyclerView is tested before ViewGroup because it is a ViewGroup too; in the other
        // order each row's texts would print on separate lines instead of one "row:" line.
        if (view instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) view).getChildCount(); i++) {
                System.out.println("row:" + texts(((RecyclerView) view).getChildAt(i)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            // Only shown TextViews with non-empty text reach this line, so hidden or blank labels
            // print nothing.
            System.out.println(((TextView) view).getText());
        }
    }

    /**
     * Concatenates depth-first, with a space before each shown TextView's text, so a row holding
     * "Oslo" and "12 ms" yields " Oslo 12 ms" and prints as "row: Oslo 12 ms"; unlike print, an
     * empty text still adds its lone space.
     */
    private static String texts(View view) {
        if (view instanceof ViewGroup) {
            StringBuilder texts = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
            return texts.toString();
        }
        return view instanceof TextView && view.isShown() ? " " + ((TextView) view).getText() : "";
    }
}
