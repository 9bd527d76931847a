package miveren.hlibs.android.community;

import android.content.Context;
import android.content.Intent;

import miveren.hlibs.android.HCommons;
import miveren.hlibs.android.arrays.ByteUlts;
import miveren.hlibs.java.A;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * UDP relay of IOTCast: answers "iotcast" and "proto.<name>" scans with a pingback naming this
 * device, hands "broadcast:<text>" to the app as ACTION_IOT_BROADCAST, and reports pingbacks from
 * other devices. Every message is framed with ByteUlts.
 */
public class ServerBroadcast {
    private static final String PINGBACK = "pingback:";

    /**
     * Gets "<name>@<address>" for each pingback received: the responder's name, then its IP.
     */
    public A<String> pingbackCallback;
    /**
     * Set once the port is bound; closing it ends the listener thread.
     */
    public DatagramSocket socketRelay;
    private final Context context;
    private final String name;

    /**
     * name is sent in each pingback and reaches the other side's pingbackCallback.
     */
    public ServerBroadcast(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /**
     * Binds the port at once, so messages sent right after this call are received, then listens on
     * a thread until the socket is closed.
     */
    public void startRelayServer(int port) {
        final DatagramSocket socket;
        try {
            // If binding fails, for example because the port is in use, nothing listens and
            // socketRelay keeps its earlier value.
            socket = new DatagramSocket(port);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        socketRelay = socket;
        new Thread(() -> {
            // 64 KiB covers the largest UDP datagram. One buffer is reused; unpackageByte copies
            // the message out before the next receive.
            byte[] buffer = new byte[64 * 1024];
            while (!socket.isClosed()) {
                try {
                    // A fresh packet each time, because receive shrinks its length to the last
                    // datagram's size.
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    // The header length, not packet.getLength, bounds the message, so stale bytes
                    // left in the shared buffer are not read.
                    String message = ByteUlts.getString(ByteUlts.unpackageByte(packet.getData()));
                    onMessage(socket, message, packet.getAddress());
                } catch (IOException e) {
                    // a closed socket ends the loop
                }
            }
        }).start();
    }

    /**
     * Runs on the listener thread, so pingbackCallback and sendBroadcast are called from there.
     */
    private void onMessage(DatagramSocket socket, String message, InetAddress sender) throws IOException {
        // Pingbacks are never answered; otherwise two relays would keep replying to each other.
        if (message.startsWith(PINGBACK)) {
            if (pingbackCallback != null)
                pingbackCallback.a(message.substring(PINGBACK.length()) + "@" + sender.getHostAddress());
        } else if (message.equals("iotcast") || message.startsWith("proto.")) {
            pingback(socket, sender);
        } else if (message.startsWith("broadcast:")) {
            Intent intent = new Intent(HCommons.ACTION_IOT_BROADCAST);
            intent.putExtra(Intent.EXTRA_TEXT, message.substring("broadcast:".length()));
            intent.putExtra(HCommons.EXTRA_IP, sender.getHostAddress());
            context.sendBroadcast(intent);
            // Every broadcast is also answered with a pingback to its sender.
            pingback(socket, sender);
        }
    }

    /**
     * Replies to the sender's address on the port this relay listens on, where its own relay is.
     */
    private void pingback(DatagramSocket socket, InetAddress sender) throws IOException {
        byte[] data = ByteUlts.packagesByte((PINGBACK + name).getBytes(StandardCharsets.UTF_8));
        socket.send(new DatagramPacket(data, data.length, sender, socket.getLocalPort()));
    }
}
