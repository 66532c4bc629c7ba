/*
 * Drives the favorites screen under Robolectric and checks what lands in the server_list
 * preferences. There, favorites are a string set under "serverlist", each stored as ip:port, while
 * the list shows only the ip. start seeds that set before the activity is built, and open taps the
 * row for an ip and returns the sheet it opened; later steps keep working on that sheet. The last
 * test also reaches the server screen and the relay through MainActivity's static fields.
 */
package com.jalmebex.mcserverconnector;

import static com.jalmebex.mcserverconnector.MainActivityTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoriteServersTest {
    private final SharedPreferences serverList = RuntimeEnvironment.getApplication()
            .getSharedPreferences(Constants.serverListPrefsName, 0);
    private MainActivity activity;

    /** Starts the app with these favorites saved and shows the favorites screen. */
    private ListView start(String... favorites) {
        // commit writes at once, so the screen built next already sees these favorites.
        serverList.edit().putStringSet("serverlist", set(favorites)).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.show_favorites).performClick();
        return activity.findViewById(R.id.saved_servers);
    }

    private static Set<String> set(String... servers) {
        return new HashSet<>(Arrays.asList(servers));
    }

    private static EditText input(Dialog sheet, int id) {
        return ((TextInputLayout) sheet.findViewById(id)).getEditText();
    }

    private static Dialog open(ListView list, String ip) {
        for (int i = 0; i < list.getCount(); i++) {
            // Position and id are both the row index; if no row matches the ip, nothing is clicked
            // and the latest dialog is returned anyway.
            if (list.getItemAtPosition(i).equals(ip)) list.performItemClick(null, i, i);
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void createSheetAddsFavorites() {
        ListView list = start();
        // The second entry has no ip and the third repeats the first, so two favorites come out:
        // the blank ip is saved as "empty" and the duplicate merges in the set.
        for (String[] server : new String[][]{{"one.test", "19132"}, {"", "19140"}, {"one.test", "19132"}}) {
            activity.findViewById(R.id.add_server_favorite).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            input(sheet, R.id.server_ip).setText(server[0]);
            input(sheet, R.id.server_port).setText(server[1]);
            sheet.findViewById(R.id.save_server).performClick();
        }
        assertEquals(set("one.test:19132", "empty:19140"), serverList.getStringSet("serverlist", null));
        // Compared as a set, so the row order doesn't matter.
        assertEquals(set("one.test", "empty"), set((String) list.getItemAtPosition(0), (String) list.getItemAtPosition(1)));
    }

    @Test
    public void favoriteSheetIsReadOnlyUntilEditAndCancelRestores() {
        Dialog sheet = open(start("a.test:19133", "b.test:19134"), "b.test");
        EditText port = input(sheet, R.id.server_port);
        assertEquals("b.test:19134", input(sheet, R.id.server_ip).getText() + ":" + port.getText());
        // A saved favorite opens read-only, with its fields disabled and save hidden until edit is
        // pressed.
        assertFalse(port.isEnabled());
        assertEquals(View.GONE, sheet.findViewById(R.id.save).getVisibility());

        sheet.findViewById(R.id.edit).performClick();
        assertTrue(port.isEnabled());
        assertEquals(View.GONE, sheet.findViewById(R.id.play_on_this_server).getVisibility());
        port.setText("1");
        // Cancel puts back the saved port (1 becomes 19134 again) and locks the fields again.
        sheet.findViewById(R.id.cancel).performClick();
        assertEquals("19134", port.getText().toString());
        assertFalse(port.isEnabled());
    }

    @Test
    public void saveReplacesAndDeleteRemovesTheFavorite() {
        ListView list = start("a.test:19133", "b.test:19134");
        Dialog sheet = open(list, "b.test");
        sheet.findViewById(R.id.edit).performClick();
        input(sheet, R.id.server_port).setText("19135");
        // Saving an edited favorite replaces its old entry instead of adding one, so there are two
        // entries before and after.
        sheet.findViewById(R.id.save).performClick();
        assertEquals(set("a.test:19133", "b.test:19135"), serverList.getStringSet("serverlist", null));

        sheet = open(list, "a.test");
        sheet.findViewById(R.id.edit).performClick();
        // Delete is reached through edit; it removes the entry from both the preferences and the
        // list.
        sheet.findViewById(R.id.delete).performClick();
        assertEquals(set("b.test:19135"), serverList.getStringSet("serverlist", null));
        assertEquals(1, list.getCount());
    }

    @Test
    public void playOnThisServerRestartsTheRelayWithTheFavorite() {
        ListView list = start("127.0.0.1:19150");
        field(R.id.server_ip).setText("127.0.0.1");
        field(R.id.server_port).setText("19151");
        // Starts the relay on another port first, so playing the favorite has to switch a relay
        // that is already running.
        MainActivity.mainButton.performClick();

        open(list, "127.0.0.1").findViewById(R.id.play_on_this_server).performClick();
        assertTrue(MainActivity.serverRunning);
        assertEquals("19150", field(R.id.server_port).getText().toString());
        SharedPreferences saved = activity.getSharedPreferences(Constants.serverDataPrefsName, 0);
        assertEquals("127.0.0.1:19150", saved.getString("server_ip", "") + ":" + saved.getInt("server_port", 0));
        // Stops the relay so that LAN port 19132 is released and serverRunning is false again.
        MainActivity.mainButton.performClick();
    }
}
