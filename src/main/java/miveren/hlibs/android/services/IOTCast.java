/*
 * Android service and static helpers that find and talk to nearby devices over the local network,
 * using one port for UDP broadcasts, TCP connections and the relay server. UDP senders broadcast a
 * message wrapped by ByteUlts.packagesByte. Replies are handled by the single static
 * ServerBroadcast, whose pingbackCallback is overwritten by whichever caller runs last. TCP
 * helpers send a framed command and then either stream raw file bytes with throttled progress
 * reports, or read back one framed string reply; all of them work on a new thread and report
 * through callbacks on that thread. The service builds the device name and starts the relay in
 * onCreate, and below Android O a repeating alarm restarts it with ACTION_REFRESH so a closed
 * relay socket is reopened.
 */
package miveren.hlibs.android.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import miveren.hlibs.android.arrays.ByteUlts;
import miveren.hlibs.android.community.ServerBroadcast;
import miveren.hlibs.android.helper.Indentity;
import miveren.hlibs.java.Ults;
import miveren.hlibs.java.A;
import miveren.hlibs.java.A1;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class IOTCast extends Service {
    /**
     * Alarm delay and repeat interval in milliseconds, as AlarmManager expects, so the refresh
     * runs every 30 seconds.
     */
    private static final int TIME_OUT = 30000;

    public static String ACTION_REFRESH = "act.refresh";
    /**
     * The same port is used for the broadcast target, every TCP connect and the relay server, so
     * changing it affects discovery and transfers together.
     */
    public static int BROADCAST_PORT = 2689;
    public static String BROADCAST_ADDRESS = "255.255.255.255";
    /**
     * Shared by the static helpers and the service and created lazily by whichever runs first;
     * replies to broadcasts are received through it, not through the sending sockets.
     */
    public static ServerBroadcast serverBroadcast;
    /**
     * Empty until onCreate fills it, so a ServerBroadcast created first by a static helper gets
     * the bare identity with no name suffix.
     */
    private static String NAME = "";
    /**
     * Zero means this instance has not scheduled an alarm yet; onStartCommand reads it to skip
     * refreshes that arrive too soon.
     */
    private int mPreSchemeUpdate = 0;
    //region Sender


    public static Intent getDevicesPickerIntent() {
        // The explicit component means only that one activity can receive the intent; if it is not
        // installed, starting it throws, and the callers here catch and drop that.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("miveren.hservices2", "miveren.hservices2.Activities.NearbyActivity"));
        intent.setAction("action_device_picker");
        return intent;
    }


    /**
     * The relay server is created before sending so that pingbacks to this broadcast have
     * somewhere to land; the callback replaces any earlier one on the shared instance.
     */
    public static void sendBroadCast(Context ctx, final String msg, A<String> pingbackCallback) {
        if (serverBroadcast == null) {
            serverBroadcast = new ServerBroadcast(ctx, Indentity.getIndentity(ctx) + NAME);
            serverBroadcast.startRelayServer(BROADCAST_PORT);
        }
        serverBroadcast.pingbackCallback = pingbackCallback;
        // The send runs on its own thread because Android rejects network calls on the main
        // thread; the socket binds an ephemeral port and is closed after one packet.
        new Thread(() -> {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                String messageStr = "broadcast:" + msg;
                byte[] data = messageStr.getBytes("UTF-8");
                // Every message on this port is wrapped by packagesByte, and the receiving side is
                // expected to unwrap it the same way.
                data = ByteUlts.packagesByte(data);
                DatagramPacket sendPacket = new DatagramPacket(data, data.length, InetAddress.getByName(BROADCAST_ADDRESS), BROADCAST_PORT);
                socket.send(sendPacket);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (socket != null)
                    socket.close();
            }
        }).start();
    }

    /**
     * Sends the same "broadcast:" packet as sendBroadCast but neither creates the relay nor sets a
     * callback, so any replies go to the callback already installed, if there is one.
     */
    public static void sendStringBroadCast(Context ctx, final String msg) {
        new Thread(() -> {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                String messageStr = "broadcast:" + msg;
                byte[] data = messageStr.getBytes("UTF-8");
                data = ByteUlts.packagesByte(data);
                DatagramPacket sendPacket = new DatagramPacket(data, data.length, InetAddress.getByName(BROADCAST_ADDRESS), BROADCAST_PORT);
                socket.send(sendPacket);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (socket != null)
                    socket.close();
            }
        }).start();
    }


    /**
     * Discovery probe: the payload is the bare word "iotcast" with no prefix; answers arrive at
     * pingbackCallback through the relay server.
     */
    public static void scanNearby(Context ctx, A<String> pingbackCallback) {
        if (serverBroadcast == null) {
            serverBroadcast = new ServerBroadcast(ctx, Indentity.getIndentity(ctx) + NAME);
            serverBroadcast.startRelayServer(BROADCAST_PORT);
        }
        serverBroadcast.pingbackCallback = pingbackCallback;
        new Thread(() -> {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                String messageStr = "iotcast";
                byte[] data = messageStr.getBytes("UTF-8");
                data = ByteUlts.packagesByte(data);
                DatagramPacket sendPacket = new DatagramPacket(data, data.length, InetAddress.getByName(BROADCAST_ADDRESS), BROADCAST_PORT);
                socket.send(sendPacket);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (socket != null)
                    socket.close();
            }
        }).start();
    }

    /**
     * Probe limited to one protocol, for example proto "http" is sent as "proto.http"; replies
     * reach pingbackCallback the same way as in scanNearby.
     */
    public static void scanProto(Context ctx, String proto, A<String> pingbackCallback) {
        if (serverBroadcast == null) {
            serverBroadcast = new ServerBroadcast(ctx, Indentity.getIndentity(ctx) + NAME);
            serverBroadcast.startRelayServer(BROADCAST_PORT);
        }
        serverBroadcast.pingbackCallback = pingbackCallback;
        new Thread(() -> {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                String messageStr = "proto." + proto;
                byte[] data = messageStr.getBytes("UTF-8");
                data = ByteUlts.packagesByte(data);
                DatagramPacket sendPacket = new DatagramPacket(data, data.length, InetAddress.getByName(BROADCAST_ADDRESS), BROADCAST_PORT);
                socket.send(sendPacket);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (socket != null)
                    socket.close();
            }
        }).start();
    }

    /**
     * Does nothing for an empty id, and id must not be null because equals is called on it; any
     * failure to start the activity is swallowed.
     */
    public static void sendCast(Context context, String data, String id) {
        if (id.equals(""))
            return;
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("miveren.hservices2", "miveren.hservices2.Activities.NearbyActivity"));
            intent.setAction("action_device_send");
            if (!id.equals(""))
                intent.putExtra("id", id);
            intent.putExtra(Intent.EXTRA_TEXT, data);
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }


    /**
     * Same hand-off as sendCast, but the Uris travel as a parcelable list under EXTRA_STREAM with
     * a different action.
     */
    public static void sendMutiCast(Context context, ArrayList<Uri> data, String id) {
        if (id.equals(""))
            return;
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("miveren.hservices2", "miveren.hservices2.Activities.NearbyActivity"));
            intent.setAction("action_device_send_muti");
            if (!id.equals(""))
                intent.putExtra("id", id);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, data);
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }
    //endregion

    //region Bussiness
    public static void startDevicePicker(Activity activity) {
        // The result returns to the activity's onActivityResult with request code 1000.
        try {
            activity.startActivityForResult(getDevicesPickerIntent(), 1000);
        } catch (Exception e) {

        }
    }
    //endregion

    //region Socket
    public static void socketUpload(String ip, String fileName, String uploadCode, InputStream inputStream, final A1<Long, Boolean> progressCallback, final Runnable onError) {
        // Protocol: a framed "upload/<uploadCode>/<fileName>" command, then the file bytes raw and
        // unframed, so the end of the file is marked only by closing the stream. progressCallback
        // must not be null; the caller's inputStream is never closed here.
        new Thread(() -> {
            Socket socket = new Socket();
            try {
                socket.setKeepAlive(true);
                socket.connect(new InetSocketAddress(ip, BROADCAST_PORT));
                // 16384-byte chunks.
                final int BUFFER_SIZE = 4096 * 4;
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytetoRead;
                OutputStream outputStream = socket.getOutputStream();
                byte[] commandUpload = ("upload/" + uploadCode + "/" + fileName).getBytes("UTF-8");
                commandUpload = ByteUlts.packagesByte(commandUpload);
                outputStream.write(commandUpload);
                int timeSpan = Ults.getIntTimeSpan();
                long totalRead = 0;
                while ((bytetoRead = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    int time = Ults.getIntTimeSpan();

                    totalRead += bytetoRead;
                    // Progress is reported only when the clock value has moved by more than 1
                    // since the last report; for example, with timeSpan 100, a chunk at 101
                    // reports nothing, while one at 102 reports and resets timeSpan to 102.
                    if (time - timeSpan > 1) {
                        progressCallback.a(totalRead, false);
                        timeSpan = time;
                    }
                    outputStream.write(buffer, 0, bytetoRead);

                }
                // Closing a socket's output stream closes the socket, which is what tells the
                // receiver the file has ended; the final call with true comes only after that.
                outputStream.close();
                progressCallback.a(totalRead, true);
            } catch (IOException e) {
                try {
                    // Only IOException is caught here, and the socket is closed only on this path.
                    socket.close();
                } catch (IOException ignored) {
                }
                if (onError != null)
                    onError.run();
            }
        }).start();
    }

    /**
     * Sends a framed "uploadstring/<uploadCode>/<fileName>" command and waits for one framed
     * string reply, passed to callback, which may be null.
     */
    public static void socketUploadString(String ip, String fileName, String uploadCode, A<String> callback, Runnable onError) {
        new Thread(() -> {
            Socket socket = null;
            OutputStream outputStream;
            InputStream inputStream;

            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(ip, BROADCAST_PORT));
                socket.setKeepAlive(true);
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                byte[] commandUpload = ("uploadstring/" + uploadCode + "/" + fileName).getBytes("UTF-8");
                commandUpload = ByteUlts.packagesByte(commandUpload);
                outputStream.write(commandUpload);
                // Flushed so the command is on the wire before the thread blocks waiting for the
                // reply.
                outputStream.flush();
            } catch (IOException e) {
                if (onError != null)
                    onError.run();
                return;
            }


            try {
                byte[] lenByte = new byte[5];
                // The 5-byte header must arrive in full; a shorter stream throws EOFException and
                // ends in onError.
                new DataInputStream(inputStream).readFully(lenByte);
                // ByteUlts.getLenght decodes the body length that follows the header.
                int len = ByteUlts.getLenght(lenByte);
                int read;


                int ONCE_SIZE = 16 * 1024;
                byte[] data;

                int readed = 0;

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The header is kept in the buffer because unpackageByte is given the whole frame,
                // header and body together.
                byteArrayOutputStream.write(lenByte);
                // A length of zero or less skips the loop, leaving only the header to unpack.
                if (len > 0) {
                    while (readed < len) {
                        // Reads at most 16384 bytes per pass; for len 40000 the requests are
                        // 16384, 16384 and then 7232, if each read is filled.
                        int readSize = len - readed > ONCE_SIZE ? ONCE_SIZE : len - readed;
                        byte[] tmp = new byte[readSize];
                        // read may return fewer bytes than asked, so readed advances by the actual
                        // count and the loop asks again for the rest.
                        read = inputStream.read(tmp, 0, readSize);
                        // A stream that ends before len bytes arrive counts as an error, not a
                        // short reply.
                        if (read == -1) {
                            throw new EOFException();
                        }
                        byteArrayOutputStream.write(tmp, 0, read);
                        readed += read;

                    }
                }

                data = byteArrayOutputStream.toByteArray();

                String result = ByteUlts.getString(ByteUlts.unpackageByte(data));
                // The callback runs only after the streams and socket are closed, so it cannot use
                // this connection.
                outputStream.close();

                inputStream.close();
                socket.close();
                if (callback != null)
                    callback.a(result);
            } catch (Exception e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                if (onError != null)
                    onError.run();
            }
        }).start();
    }

    //endregion

    public static void sendStreamString(final InputStream fileStream, final OutputStream outputStream, final String group, final String pathInGroup, final A<String> callback, final Runnable onError) {

        // Same request-and-reply exchange as sendString, but over streams the caller supplies: a
        // framed "<group>/<pathInGroup>/" command goes to outputStream and the framed reply is
        // read from fileStream. Both streams are closed only on success, and the caller keeps
        // ownership on failure.
        new Thread(() -> {
            try {
                // For example, group "files" and pathInGroup "list" give the command
                // "files/list/".
                byte[] commandUpload = (group + "/" + pathInGroup + "/").getBytes("UTF-8");
                commandUpload = ByteUlts.packagesByte(commandUpload);
                outputStream.write(commandUpload);
                outputStream.flush();
            } catch (IOException e) {
                if (onError != null)
                    onError.run();
                return;
            }


            try {
                byte[] lenByte = new byte[5];
                new DataInputStream(fileStream).readFully(lenByte);
                // From here the reply is read exactly as in socketUploadString: a 5-byte header,
                // then up to 16384 bytes per read until the length is reached.
                int len = ByteUlts.getLenght(lenByte);

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byteArrayOutputStream.write(lenByte);
                if (len > 0) {
                    int maxSize = 16 * 1024;
                    int readed = 0;
                    while (readed < len) {
                        int readSize = len - readed > maxSize ? maxSize : len - readed;
                        byte[] tmp = new byte[readSize];
                        int read = fileStream.read(tmp, 0, readSize);
                        if (read == -1) {
                            throw new EOFException();
                        }
                        byteArrayOutputStream.write(tmp, 0, read);
                        readed += read;
                    }
                }

                byte[] data = byteArrayOutputStream.toByteArray();

                String result = ByteUlts.getString(ByteUlts.unpackageByte(data));
                outputStream.close();
                fileStream.close();
                if (callback != null)
                    callback.a(result);
            } catch (Exception e) {
                e.printStackTrace();
                if (onError != null)
                    onError.run();
            }
        }).start();
    }

    /**
     * Opens its own connection to ip, sends a framed "<group>/<pathInGroup>/" command and passes
     * the decoded framed reply to callback; the socket is closed on every path.
     */
    public static void sendString(final String ip, final String group, final String pathInGroup, final A<String> callback, final Runnable onError) {

        new Thread(() -> {
            InputStream inputStream;
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(ip, BROADCAST_PORT));
                socket.setKeepAlive(true);
                OutputStream outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                byte[] command = (group + "/" + pathInGroup + "/").getBytes("UTF-8");
                command = ByteUlts.packagesByte(command);
                outputStream.write(command);
                outputStream.flush();
            } catch (IOException e) {
                // A failed connect or write still closes the socket before onError runs, and no
                // reply is read.
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                if (onError != null)
                    onError.run();
                return;
            }


            try {
                byte[] lenByte = new byte[5];
                // readFully blocks until all 5 header bytes arrive or the peer closes the stream.
                new DataInputStream(inputStream).readFully(lenByte);
                int len = ByteUlts.getLenght(lenByte);

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byteArrayOutputStream.write(lenByte);
                if (len > 0) {
                    int maxSize = 16 * 1024;
                    int readed = 0;
                    while (readed < len) {
                        // The chunk size is capped at 16384 bytes and shrinks for the last chunk,
                        // so no read goes past the frame.
                        int readSize = len - readed > maxSize ? maxSize : len - readed;
                        byte[] tmp = new byte[readSize];
                        int read = inputStream.read(tmp, 0, readSize);
                        if (read == -1) {
                            throw new EOFException();
                        }
                        byteArrayOutputStream.write(tmp, 0, read);
                        readed += read;
                    }
                }

                byte[] data = byteArrayOutputStream.toByteArray();

                String result = ByteUlts.getString(ByteUlts.unpackageByte(data));
                // Closing the socket also closes both of its streams.
                socket.close();
                if (callback != null)
                    callback.a(result);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                if (onError != null)
                    onError.run();
            }
        }).start();
    }

    /**
     * Stream version of socketUploadString; the command is built as
     * "uploadstring/<pathInGroup>/<group>", so the argument order decides which value comes first
     * in the command. The framed reply is read from fileStream.
     */
    public static void StreamUploadString(final InputStream fileStream, final OutputStream outputStream, final String group, final String pathInGroup, final A<String> callback, final Runnable onError) {

        new Thread(() -> {
            try {
                byte[] commandUpload = ("uploadstring/" + pathInGroup + "/" + group).getBytes("UTF-8");
                commandUpload = ByteUlts.packagesByte(commandUpload);
                outputStream.write(commandUpload);
                outputStream.flush();
            } catch (IOException e) {
                if (onError != null)
                    onError.run();
                return;
            }


            try {
                byte[] lenByte = new byte[5];
                new DataInputStream(fileStream).readFully(lenByte);
                int len = ByteUlts.getLenght(lenByte);

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byteArrayOutputStream.write(lenByte);
                if (len > 0) {
                    int maxSize = 16 * 1024;
                    int readed = 0;
                    while (readed < len) {
                        int readSize = len - readed > maxSize ? maxSize : len - readed;
                        byte[] tmp = new byte[readSize];
                        int read = fileStream.read(tmp, 0, readSize);
                        if (read == -1) {
                            throw new EOFException();
                        }
                        byteArrayOutputStream.write(tmp, 0, read);
                        readed += read;
                    }
                }

                byte[] data = byteArrayOutputStream.toByteArray();

                String result = ByteUlts.getString(ByteUlts.unpackageByte(data));
                // Both caller streams are closed on success only; on failure they stay open for
                // the caller to close.
                fileStream.close();
                outputStream.close();
                if (callback != null)
                    callback.a(result);
            } catch (Exception e) {
                e.printStackTrace();
                if (onError != null)
                    onError.run();
            }
        }).start();
    }

    /**
     * Stream version of socketUpload: a framed "upload/<uploadCode>/<fileName>" command, then raw
     * bytes in 16384-byte chunks, with the same throttled progress reports. progressCallback must
     * not be null, and inputStream is left open.
     */
    public static void StreamUpload(final OutputStream outputStream, final String fileName, final String uploadCode, final InputStream inputStream, final A1<Long, Boolean> progressCallback, final Runnable onError) {

        new Thread(() -> {
            try {
                final int BUFFER_SIZE = 4096 * 4;
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytetoRead;
                byte[] commandUpload = ("upload/" + uploadCode + "/" + fileName).getBytes("UTF-8");
                commandUpload = ByteUlts.packagesByte(commandUpload);
                outputStream.write(commandUpload);
                int timeSpan = Ults.getIntTimeSpan();
                long totalRead = 0;
                while ((bytetoRead = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    int time = Ults.getIntTimeSpan();
                    totalRead += bytetoRead;
                    if (time - timeSpan > 1) {
                        progressCallback.a(totalRead, false);
                        timeSpan = time;
                    }
                    outputStream.write(buffer, 0, bytetoRead);

                }
                // Closing outputStream marks the end of the raw file data, since no length is sent
                // ahead of it.
                outputStream.close();
                progressCallback.a(totalRead, true);
            } catch (IOException e) {
                if (onError != null)
                    onError.run();
            }
        }).start();
    }

    /**
     * Schedules the repeating refresh that comes back to onStartCommand with ACTION_REFRESH.
     */
    private void schemeUpdate() {

        Intent intnet = new Intent(this, IOTCast.class);
        intnet.setAction(ACTION_REFRESH);
        // On Android O and newer no alarm is set, so the relay is checked only when something else
        // starts the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call,
            // so rescheduling replaces the existing alarm rather than adding another.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intnet, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            long triggerAtMillis = System.currentTimeMillis() + TIME_OUT;
            // Records when the alarm was set, which onStartCommand compares against to skip early
            // refreshes.
            mPreSchemeUpdate = Ults.getIntTimeSpan();
            // RTC alarms do not wake a sleeping device; the first one fires TIME_OUT after now and
            // then repeats every TIME_OUT.
            alarmManager.setRepeating(AlarmManager.RTC, triggerAtMillis, TIME_OUT, pendingIntent);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // NAME is static, so it is worked out once per process, and every later ServerBroadcast
        // gets the same suffix.
        if (NAME.equals("")) {
            String model = Build.MODEL;
            // For models with this prefix, the name is the type string that the content resolver
            // returns for the given Uri. If the lookup throws, NAME stays empty; if it returns
            // null, Java string concatenation makes the name "<null>".
            if (model.startsWith("wanda")) {
                try {


                    NAME = "<" + getContentResolver().
                            getType(Uri.parse("content://vsys.providers.settings?device.name")) + ">";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {

                // Other devices use their model name in angle brackets as the suffix.
                NAME = "<" + model + ">";
            }
        }


        // If a static helper has not already started the relay server, it is started here with the
        // name suffix attached.
        if (serverBroadcast == null) {
            serverBroadcast = new ServerBroadcast(this, Indentity.getIndentity(this) + NAME);
            serverBroadcast.startRelayServer(BROADCAST_PORT);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service; it cannot be bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Only refresh intents check the relay; any other start command goes straight to
        // rescheduling.
        if (ACTION_REFRESH.equals(intent.getAction())) {
            int time = Ults.getIntTimeSpan();
            // A refresh within 30 clock units of the last scheduling is dropped without
            // rescheduling; for example, scheduled at 1000 and refreshed at 1010, it returns
            // early. A value of 0 means nothing has been scheduled yet, so the check is skipped.
            if (time - mPreSchemeUpdate < 30 && mPreSchemeUpdate != 0)
                return Service.START_NOT_STICKY;

            if (serverBroadcast == null) {
                serverBroadcast = new ServerBroadcast(this, Indentity.getIndentity(this) + NAME);
                serverBroadcast.startRelayServer(BROADCAST_PORT);
            } else if (serverBroadcast.socketRelay == null || serverBroadcast.socketRelay.isClosed()) {

                serverBroadcast.startRelayServer(BROADCAST_PORT);
            }
        }
        // Each start command that is not skipped resets the alarm, which below Android O pushes
        // the next refresh TIME_OUT away from now.
        schemeUpdate();
        // The system does not recreate the service after killing it; the alarm's PendingIntent is
        // what starts it again.
        return Service.START_NOT_STICKY;
    }

}
