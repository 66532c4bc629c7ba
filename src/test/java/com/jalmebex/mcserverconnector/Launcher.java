/*
 * A test used as a launcher: it runs the activity's create, start and resume steps, then prints
 * the server screen's ip, port, name, description, players and ping texts, one per line.
 */
package com.jalmebex.mcserverconnector;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, as a device would (create, start, resume) and
 * prints what the server screen shows. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        Robolectric.buildActivity(MainActivity.class).create().start().resume();
        View screen = MainActivity.serverFragment.getView();
        for (int id : new int[]{R.id.server_ip, R.id.server_port, R.id.server_connection_name,
                R.id.server_connection_description, R.id.server_connection_players, R.id.server_connection_ping}) {
            // Nothing is asserted, so the run fails only if startup throws.
            System.out.println(((TextView) screen.findViewById(id)).getText());
        }
    }
}
