// Stand-in for another device running IOTCast's service (miveren.hlibs.android.services.IOTCast):
// the TCP side that socketUpload, socketUploadString, sendString, StreamUpload, StreamUploadString
// and sendStreamString talk to, on 127.0.0.1 only.
// Run: java stubs/iotpeer/IotPeer.java <port> <folder>; in a test: new IotPeer(port, folder).start(), stop().
package iotpeer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Each connection carries one framed command (5 bytes of big-endian length, then UTF-8 text, as
 * ByteUlts frames it). "upload/<code>/<name>" is followed by raw bytes up to the end of the stream,
 * stored as <folder>/<code>/<name>. Any other command, "uploadstring/<code>/<name>" or
 * "<group>/<path>/", names a path under the folder and is answered with one framed string: the
 * file's text, the sorted names in the folder one a line, or "" when nothing is held there.
 */
public class IotPeer {
    private final ServerSocket server;
    private final File folder;

    /**
     * Binds the port at once, so a client may connect as soon as start() returns.
     */
    public IotPeer(int port, File folder) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        IotPeer peer = new IotPeer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("IotPeer on 127.0.0.1:" + args[0] + ", holding " + args[1]);
        peer.serve();
    }

    public IotPeer start() {
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                handle(socket);
            } catch (IOException e) {
                // stop() closed the server, or a client left mid-message
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[5];
        in.readFully(header);
        long len = 0;
        for (byte b : header)
            len = (len << 8) | (b & 0xff);
        byte[] command = new byte[(int) len];
        in.readFully(command);
        String text = new String(command, StandardCharsets.UTF_8);

        if (text.startsWith("upload/")) {
            Path target = new File(folder, text.substring("upload/".length())).toPath();
            Files.createDirectories(target.getParent());
            // Written aside and moved in, so the file appears only once complete.
            Path part = Files.createTempFile(target.getParent(), ".part", null);
            Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return;
        }

        File held = new File(folder, text.startsWith("uploadstring/") ? text.substring("uploadstring/".length()) : text);
        String answer = "";
        if (held.isFile()) {
            answer = new String(Files.readAllBytes(held.toPath()), StandardCharsets.UTF_8);
        } else if (held.isDirectory()) {
            String[] names = held.list();
            Arrays.sort(names);
            answer = String.join("\n", names);
        }
        byte[] data = answer.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[5 + data.length];
        long n = data.length;
        for (int i = 4; i >= 0; i--, n >>= 8)
            packet[i] = (byte) n;
        System.arraycopy(data, 0, packet, 5, data.length);
        // One write, so the client's single 5-byte read gets the whole header.
        OutputStream out = socket.getOutputStream();
        out.write(packet);
        out.flush();
    }
}
