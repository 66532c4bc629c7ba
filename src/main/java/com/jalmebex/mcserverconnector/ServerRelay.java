/*
 * Relays a Bedrock LAN session over UDP between local consoles and one remote server. run binds
 * the LAN port and forwards each console datagram to the server through a per-console socket.
 * consoleSocket creates that socket on first use, together with a thread running relayToConsole,
 * which sends answers back out of the LAN socket and passes unconnected pongs through relayPong
 * first. stopped, the socket map and lanSocket are shared across these threads under the relay's
 * lock. stopRelay closes every socket, which ends each blocking receive with an exception.
 */
package com.jalmebex.mcserverconnector;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens on the port consoles search for LAN games on and relays each console's datagrams to the
 * remote server through a socket of its own. Unconnected pongs going back are changed so that the
 * console connects to this relay, and are shown on the server screen.
 */
class ServerRelay extends Thread {
    static final int lanPort = 19132;
    private static final String TAG = "ServerRelay";
    // An unconnected pong: id, 8-byte time, 8-byte server GUID, 16-byte magic, 2-byte length, MOTD.
    private static final byte unconnectedPong = 0x1c;
    /**
     * 1 id byte, 8 time bytes, 8 GUID bytes and 16 magic bytes make 33 bytes before the 2-byte
     * length, so the MOTD starts at 35.
     */
    private static final int motdOffset = 35;

    private final String ip;
    private final int port;
    private final Map<SocketAddress, DatagramSocket> consoleSockets = new HashMap<>();
    private DatagramSocket lanSocket;
    private volatile boolean stopped;
    /**
     * Written by the LAN thread and read by the console threads, hence volatile.
     */
    private volatile long pingSentAt;

    ServerRelay(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void run() {
        try {
            InetSocketAddress server = new InetSocketAddress(InetAddress.getByName(ip), port);
            // Checked under the same lock as stopRelay, so a stop that came first keeps the LAN
            // port from being bound at all.
            synchronized (this) {
                if (stopped) return;
                lanSocket = new DatagramSocket(lanPort);
            }
            byte[] buffer = new byte[65535];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // The buffer is reused: only the first getLength() bytes are sent on, and send
                // returns before the next receive overwrites them.
                lanSocket.receive(packet);
                // An unconnected ping (0x01 or 0x02): the ping is timed from here to its pong.
                if (buffer[0] == 0x01 || buffer[0] == 0x02) pingSentAt = System.currentTimeMillis();
                consoleSocket(packet.getSocketAddress()).send(new DatagramPacket(buffer, packet.getLength(), server));
            }
        } catch (Exception ex) {
            // Closing the sockets on stop also ends up here; only failures before a stop, such as
            // an unknown host or a taken port, are logged.
            if (!stopped) Log.e(TAG, "Relay to " + ip + ":" + port + " stopped", ex);
        }
    }

    /**
     * Keyed by the console's address and port, so each console gets its own socket toward the
     * server; synchronized with stopRelay so no socket is added once the map has been closed.
     */
    private synchronized DatagramSocket consoleSocket(SocketAddress console) throws SocketException {
        DatagramSocket socket = consoleSockets.get(console);
        if (socket == null) {
            if (stopped) throw new SocketException("Relay stopped");
            DatagramSocket newSocket = new DatagramSocket();
            consoleSockets.put(console, newSocket);
            new Thread(() -> relayToConsole(newSocket, console)).start();
            socket = newSocket;
        }
        return socket;
    }

    private void relayToConsole(DatagramSocket socket, SocketAddress console) {
        byte[] buffer = new byte[65535];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // Copied to its exact length, because relayPong may return a new array of another
                // size.
                byte[] data = Arrays.copyOf(buffer, packet.getLength());
                if (data[0] == unconnectedPong) data = relayPong(data);
                lanSocket.send(new DatagramPacket(data, data.length, console));
            }
        } catch (Exception ex) {
            if (!stopped) Log.e(TAG, "Relay to console " + console + " stopped", ex);
        }
    }

    /**
     * Shows the pong's MOTD on the server screen, then sets its IPv4 and IPv6 port fields to this
     * relay's port and writes the MOTD and its length anew.
     */
    private byte[] relayPong(byte[] pong) {
        int length = ((pong[motdOffset - 2] & 0xff) << 8) | (pong[motdOffset - 1] & 0xff);
        // MCPE;name;protocol;version;online;max;server id;description;game mode;mode;v4 port;v6 port;
        String[] fields = new String(pong, motdOffset, length, StandardCharsets.UTF_8).split(";");

        // ServerFragment.showServerData reads players at 0, name at 1, ping at 2, description at 7.
        String[] shown = fields.clone();
        shown[0] = fields[4] + "/" + fields[5];
        shown[2] = String.valueOf(System.currentTimeMillis() - pingSentAt);
        ServerFragment.postServerData(ArrayJoiner.join(shown, ";"));

        // Fields 10 and 11 are the IPv4 and IPv6 ports; only those present are set, so consoles
        // connect to this relay on 19132.
        for (int i = 10; i < Math.min(fields.length, 12); i++) {
            fields[i] = String.valueOf(lanPort);
        }
        // split drops the trailing empty field, and ArrayJoiner.join puts ';' after every element,
        // so the rewritten MOTD ends with ';' again.
        byte[] motd = ArrayJoiner.join(fields, ";").getBytes(StandardCharsets.UTF_8);
        // Rebuilt as the first 33 bytes, a big-endian length and the new MOTD; for example, a
        // 90-byte MOTD gives a 125-byte pong.
        return ByteBuffer.allocate(motdOffset + motd.length).put(pong, 0, motdOffset - 2)
                .putShort((short) motd.length).put(motd).array();
    }

    /** Closes every socket, so the relay's threads end. */
    synchronized void stopRelay() {
        stopped = true;
        if (lanSocket != null) lanSocket.close();
        for (DatagramSocket socket : consoleSockets.values()) {
            socket.close();
        }
    }
}
