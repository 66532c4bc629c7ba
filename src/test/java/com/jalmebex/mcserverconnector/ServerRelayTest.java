/*
 * Runs the relay end to end on loopback: BedrockServerStub plays the remote server, and plain
 * DatagramSockets play consoles sending to LAN port 19132. startWith fills the server screen's
 * fields and presses the main button, exchange sends and waits for the relayed answer, and shown
 * reads what the server screen displays. The tests cover a full ping, game and stop cycle, a port
 * that isn't a number, and a LAN port that is already taken.
 */
package com.jalmebex.mcserverconnector;

import static com.jalmebex.mcserverconnector.MainActivityTest.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.BedrockServerStub;

@RunWith(RobolectricTestRunner.class)
public class ServerRelayTest {
    private static final byte[] magic = {0, -1, -1, 0, -2, -2, -2, -2, -3, -3, -3, -3, 0x12, 0x34, 0x56, 0x78};
    /**
     * 33 bytes: the id 0x01, an 8-byte time of 42, the 16 magic bytes and an 8-byte client GUID of
     * 7.
     */
    private static final byte[] ping = ByteBuffer.allocate(33).put((byte) 1).putLong(42).put(magic).putLong(7).array();

    private static MainActivity startWith(String ip, String port) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        field(R.id.server_ip).setText(ip);
        field(R.id.server_port).setText(port);
        MainActivity.mainButton.performClick();
        return activity;
    }

    /** Sends to the relay as a console would, again while no answer comes (the relay may still be starting). */
    private static byte[] exchange(DatagramSocket console, byte[] data) throws IOException {
        console.setSoTimeout(250);
        // Resends up to 40 times at 250 ms each, about 10 s in all, since datagrams sent before
        // the relay binds 19132 are lost.
        for (int tries = 1; ; tries++) {
            console.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 19132));
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            try {
                console.receive(answer);
                // Runs the main looper so the screen updates the relay posted are applied before
                // shown() reads them.
                shadowOf(Looper.getMainLooper()).idle();
                return Arrays.copyOf(answer.getData(), answer.getLength());
            } catch (SocketTimeoutException ex) {
                if (tries == 40) throw ex;
            }
        }
    }

    private static String shown(int id) {
        return ((TextView) MainActivity.serverFragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void startRelaysPingAndGameToTheServerAndStopResets() throws Exception {
        BedrockServerStub server = new BedrockServerStub(0, "Stub world", "A test server");
        server.start();
        String serverPort = String.valueOf(server.socket.getLocalPort());
        try (DatagramSocket console = new DatagramSocket(); DatagramSocket secondConsole = new DatagramSocket()) {
            MainActivity activity = startWith("127.0.0.1", serverPort);
            assertTrue(MainActivity.serverRunning);
            assertFalse(field(R.id.server_ip).isEnabled());
            assertEquals(R.drawable.stop_server_button, shadowOf(MainActivity.mainButton.getDrawable()).getCreatedFromResId());
            SharedPreferences saved = activity.getSharedPreferences(Constants.serverDataPrefsName, 0);
            assertEquals("127.0.0.1:" + serverPort, saved.getString("server_ip", "") + ":" + saved.getInt("server_port", 0));

            byte[] pong = exchange(console, ping);
            // Bytes 33 and 34 hold the MOTD length, big-endian, which must match the bytes after
            // offset 35.
            assertEquals(pong.length - 35, ByteBuffer.wrap(pong, 33, 2).getShort());
            String motd = new String(pong, 35, pong.length - 35, "UTF-8");
            // Both port fields now read 19132, the relay's port, and the MOTD keeps its trailing
            // ';'.
            assertTrue(motd, motd.matches("MCPE;Stub world;390;1\\.14\\.60;0;10;\\d+;A test server;Survival;1;19132;19132;"));
            assertEquals("Server data\nStub world", shown(R.id.server_connection_name));
            assertEquals("Description\nA test server", shown(R.id.server_connection_description));
            assertEquals("Players\n0/10", shown(R.id.server_connection_players));
            assertTrue(shown(R.id.server_connection_ping).matches("Ping\n\\d+ms"));

            // Game datagrams go both ways, each console through a socket of its own.
            byte[] game = {(byte) 0x84, 1, 2, 3};
            // 0x84 isn't a pong, so the datagram comes back unchanged.
            assertArrayEquals(game, exchange(console, game));
            assertArrayEquals(game, exchange(secondConsole, game));
            exchange(console, ping);
            // A fresh ping refreshes the screen, and the stub's answer now counts 2 players after
            // two consoles.
            assertEquals("Players\n2/10", shown(R.id.server_connection_players));

            MainActivity.mainButton.performClick();
            assertFalse(MainActivity.serverRunning);
            assertTrue(field(R.id.server_ip).isEnabled());
            // The reset is posted, so the looper runs before the ping text is compared with its
            // string resource.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.server_connection_ping), shown(R.id.server_connection_ping));
            // Binding 19132 succeeds only if the relay closed its LAN socket; otherwise this
            // throws and the test fails.
            new DatagramSocket(19132).close();
        } finally {
            // Closes the stub's socket even when an assertion fails.
            server.socket.close();
        }
    }

    @Test
    public void portThatIsNotANumberLeavesTheRelayStopped() {
        startWith("127.0.0.1", "abc");
        // A port that isn't a number stops toggleServer before any relay starts.
        assertFalse(MainActivity.serverRunning);
    }

    @Test
    public void takenLanPortIsLoggedAndStopStillWorks() throws Exception {
        try (DatagramSocket taken = new DatagramSocket(19132)) {
            // The relay's bind fails on its own thread, so serverRunning still turns true and the
            // failure shows only as a log.
            startWith("127.0.0.1", "19133");
            for (int waited = 0; ShadowLog.getLogsForTag("ServerRelay").isEmpty() && waited < 5000; waited += 50) {
                Thread.sleep(50);
            }
            // Exactly one log, from the failed bind; the stop that follows adds none.
            assertEquals(1, ShadowLog.getLogsForTag("ServerRelay").size());
            MainActivity.mainButton.performClick();
            // stopRelay copes with a relay that never bound, and the state returns to stopped.
            assertFalse(MainActivity.serverRunning);
        }
    }
}
