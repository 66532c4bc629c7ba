/*
 * Stand-in for a remote Minecraft Bedrock server (a game's server, not rebuilt here). It answers
 * an unconnected ping with an unconnected pong whose MOTD it builds from its arguments, its own
 * port and the number of consoles that have sent it other datagrams, and sends every other
 * datagram back to its sender. Run: java stubs/BedrockServerStub.java <port> <name> <description>
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Answers unconnected pings with a pong carrying a built MOTD and echoes other datagrams, which a
 * real Bedrock server handles as RakNet traffic instead.
 */
public class BedrockServerStub extends Thread {
    public final DatagramSocket socket;
    private final String name;
    private final String description;
    private final long guid = System.nanoTime();
    private final Set<SocketAddress> players = new HashSet<>();

    public BedrockServerStub(int port, String name, String description) throws IOException {
        socket = new DatagramSocket(port);
        this.name = name;
        this.description = description;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65535];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (buffer[0] == 0x01 || buffer[0] == 0x02) {
                    // Ping: id, 8-byte time, 16-byte magic, 8-byte client GUID.
                    int port = socket.getLocalPort();
                    byte[] motd = ("MCPE;" + name + ";390;1.14.60;" + players.size() + ";10;" + guid + ";" + description
                            + ";Survival;1;" + port + ";" + port + ";").getBytes(StandardCharsets.UTF_8);
                    ByteBuffer pong = ByteBuffer.allocate(35 + motd.length).put((byte) 0x1c).put(buffer, 1, 8)
                            .putLong(guid).put(buffer, 9, 16).putShort((short) motd.length).put(motd);
                    socket.send(new DatagramPacket(pong.array(), pong.capacity(), packet.getSocketAddress()));
                } else {
                    // Any non-ping sender counts as a player for good, unlike a real server's
                    // connected-player count.
                    players.add(packet.getSocketAddress());
                    socket.send(packet);
                }
            }
        } catch (IOException closed) {
        }
    }

    public static void main(String[] args) throws IOException {
        new BedrockServerStub(Integer.parseInt(args[0]), args[1], args[2]).run();
    }
}
