/*
 * Checks that the activity opens on the server screen, switches screens by hiding rather than
 * removing them, and fills the server fields from saved preferences or defaults. field is the
 * shared helper that the other tests import.
 */
package com.jalmebex.mcserverconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnServerScreenAndSwitchesWithAllScreensAlive() {
        FragmentActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivity.serverFragment.isVisible());

        activity.findViewById(R.id.show_favorites).performClick();
        // The manager lists fragments in the order onCreate added them (server, favorites, help),
        // so this string gives their visibility in that order.
        assertEquals("[false, true, false]", visibility(activity));
        activity.findViewById(R.id.show_help).performClick();
        assertEquals("[false, false, true]", visibility(activity));
        // Hidden, not removed: the server screen stays added while help shows.
        assertTrue(MainActivity.serverFragment.isAdded());
        activity.findViewById(R.id.show_server).performClick();
        assertEquals("[true, false, false]", visibility(activity));
    }

    private static String visibility(FragmentActivity activity) {
        return activity.getSupportFragmentManager().getFragments().stream().map(Fragment::isVisible)
                .collect(Collectors.toList()).toString();
    }

    @Test
    public void serverFieldsShowTheSavedServerOrTheDefaults() {
        // With no saved server, the fields show the defaults.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("play.server.ip", field(R.id.server_ip).getText().toString());
        assertEquals("19132", field(R.id.server_port).getText().toString());

        // commit writes at once, so the next activity reads the saved server.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.serverDataPrefsName, Context.MODE_PRIVATE)
                .edit().putString("server_ip", "10.0.0.5").putInt("server_port", 19200).commit();
        // A new activity replaces MainActivity.serverFragment, so field now reads that activity's
        // screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("10.0.0.5", field(R.id.server_ip).getText().toString());
        assertEquals("19200", field(R.id.server_port).getText().toString());

        // Whitespace is refused while typing.
        field(R.id.server_ip).setText("my server");
        assertFalse(field(R.id.server_ip).getText().toString().contains(" "));
    }

    /**
     * Reads from whichever server screen the latest activity created, through the static
     * reference.
     */
    static EditText field(int id) {
        return MainActivity.serverFragment.getView().findViewById(id);
    }
}
