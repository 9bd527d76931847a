package miveren.hlibs.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import iotpeer.IotPeer;
import miveren.hlibs.android.HCommons;
import miveren.hlibs.android.helper.Indentity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** IOTCast on loopback: its relay answers its own scans, IotPeer stands for the other device. */
@RunWith(RobolectricTestRunner.class)
public class IOTCastTest {
    /**
     * Gives each test a new folder that the peer uses as its store.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks run on network threads; the blocking queue lets the test thread wait for them.
     */
    private final BlockingQueue<String> pings = new LinkedBlockingQueue<>();
    private IotPeer peer;

    @Before
    public void onLoopback() throws Exception {
        // Clears a relay bound to an earlier port before the port changes.
        dropRelay();
        IOTCast.BROADCAST_ADDRESS = "127.0.0.1";
        // Binding port 0 lets the OS pick a free port; the socket closes at once and only the
        // number is kept for the relay and the peer.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            IOTCast.BROADCAST_PORT = s.getLocalPort();
        }
    }

    @After
    public void dropRelay() throws Exception {
        // Either serverBroadcast or its socket may be null when no relay was started.
        if (IOTCast.serverBroadcast != null && IOTCast.serverBroadcast.socketRelay != null)
            IOTCast.serverBroadcast.socketRelay.close();
        IOTCast.serverBroadcast = null;
        // Only the upload and string tests start a peer.
        if (peer != null) peer.stop();
    }

    private String poll() throws InterruptedException {
        // Returns null after 5 s, so a missing reply fails an assertion rather than hanging the
        // test.
        return pings.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void scanNearbyAndScanProtoGetAPingbackNamingTheDevice() throws Exception {
        String me = Indentity.getIndentity(app);
        IOTCast.scanNearby(app, pings::add);
        String ping = poll();
        assertNotNull(ping);
        // The ping is the device identity, then "@" and the address that replied.
        assertTrue(ping, ping.startsWith(me) && ping.endsWith("@127.0.0.1"));

        IOTCast.scanProto(app, "printer", pings::add);
        // The protocol name does not change the reply: the relay sends the same ping.
        assertEquals(ping, poll());
    }

    @Test
    public void sendBroadCastDeliversTheTextAsIotBroadcast() throws Exception {
        List<Intent> got = new ArrayList<>();
        // Registered on the app, not exported, to catch the broadcast the relay sends inside the
        // process.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(HCommons.ACTION_IOT_BROADCAST), Context.RECEIVER_NOT_EXPORTED);

        IOTCast.sendBroadCast(app, "lights off", pings::add);
        // Robolectric delivers broadcasts on the main looper, so it is idled only after the ping
        // shows the relay has sent one.
        assertNotNull(poll()); // the relay pings back after handing the broadcast to the app
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, got.size());
        assertEquals("lights off", got.get(0).getStringExtra(Intent.EXTRA_TEXT));
        // EXTRA_IP carries the sender's address, loopback here.
        assertEquals("127.0.0.1", got.get(0).getStringExtra(HCommons.EXTRA_IP));
    }

    @Test
    public void socketUploadReportsProgressAndCompletionAndThePeerHoldsTheBytes() throws Exception {
        File held = tmp.newFolder();
        // The peer listens on the same port number the relay uses.
        peer = new IotPeer(IOTCast.BROADCAST_PORT, held).start();
        // Three one-byte reads, the second after a pause longer than the 1 s progress interval.
        InputStream slow = new InputStream() {
            int step;

            @Override
            public int read() {
                // Throws so that reading byte by byte would fail the upload; only the array read
                // is meant to be used.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (step == 3) return -1;
                // Step 0 gives 'a', step 1 waits 2.1 s then gives 'b', step 2 gives 'c', step 3
                // ends the stream.
                if (step == 1) try { Thread.sleep(2100); } catch (InterruptedException ignored) { }
                b[off] = (byte) ('a' + step++);
                return 1;
            }
        };
        // Synchronized because the callback runs on the upload thread while the test thread reads
        // the list.
        List<String> progress = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        IOTCast.socketUpload("127.0.0.1", "a.txt", "c1", slow, (n, end) -> {
            progress.add(n + (end ? " done" : ""));
            if (end) done.countDown();
        }, null);

        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The first byte comes in under the 1 s interval and is not reported; after the 2.1 s
        // pause the count 2 is, and the end reports the total 3 with the done flag.
        assertEquals(Arrays.asList("2", "3 done"), progress);
        File file = new File(held, "c1/a.txt");
        // The peer may still be writing after the upload reports done, so the file is waited for
        // up to 5 s; the third upload argument becomes the folder under the peer's store.
        for (int i = 0; i < 50 && !file.exists(); i++) Thread.sleep(100);
        assertEquals("abc", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void sendStringAndSocketUploadStringReturnThePeersFramedAnswer() throws Exception {
        File held = tmp.newFolder();
        new File(held, "notes").mkdir();
        Files.write(new File(held, "notes/today.txt").toPath(), "buy milk".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(held, "notes/later.txt").toPath(), "call ☎".getBytes(StandardCharsets.UTF_8));
        peer = new IotPeer(IOTCast.BROADCAST_PORT, held).start();

        // sendString takes folder then name, while socketUploadString below takes name then
        // folder; both ask the peer for a stored file's text.
        IOTCast.sendString("127.0.0.1", "notes", "today.txt", pings::add, null);
        assertEquals("buy milk", poll());
        IOTCast.socketUploadString("127.0.0.1", "later.txt", "notes", pings::add, null);
        // The telephone sign spans several UTF-8 bytes, so the framed answer must be decoded as
        // UTF-8 and not byte by byte.
        assertEquals("call ☎", poll());
    }

    @Test
    public void aClosedPortRunsOnError() throws Exception {
        // Nothing listens on the port, since onLoopback closed its socket, so each of the three
        // calls must run its error callback once.
        CountDownLatch errors = new CountDownLatch(3);
        IOTCast.sendString("127.0.0.1", "g", "p", pings::add, errors::countDown);
        IOTCast.socketUploadString("127.0.0.1", "n", "c", pings::add, errors::countDown);
        IOTCast.socketUpload("127.0.0.1", "n", "c", new java.io.ByteArrayInputStream(new byte[1]),
                (n, end) -> pings.add("progress"), errors::countDown);
        assertTrue(errors.await(5, TimeUnit.SECONDS));
        // On failure neither the result nor the progress callback ran.
        assertTrue(pings.isEmpty());
    }

    @Test
    public void refreshRestartsAClosedRelaySocket() throws Exception {
        Intent refresh = new Intent(app, IOTCast.class).setAction(IOTCast.ACTION_REFRESH);
        org.robolectric.android.controller.ServiceController<IOTCast> service =
                Robolectric.buildService(IOTCast.class, refresh).create();
        // create() left the service's relay socket in the static field.
        DatagramSocket first = IOTCast.serverBroadcast.socketRelay;
        first.close();
        // The JDK frees the port once the relay thread blocked in receive() has woken.
        for (int i = 0; i < 100; i++) {
            try (DatagramSocket free = new DatagramSocket(IOTCast.BROADCAST_PORT)) {
                break;
            } catch (java.net.SocketException busy) {
                Thread.sleep(20);
            }
        }

        // Delivers the ACTION_REFRESH intent given to buildService, which must notice the closed
        // socket and open a new one.
        service.startCommand(0, 1);

        DatagramSocket now = IOTCast.serverBroadcast.socketRelay;
        assertNotSame(first, now);
        assertFalse(now.isClosed());
        IOTCast.scanNearby(app, pings::add);
        // The new socket is bound to the port and answers a scan.
        assertNotNull(poll());
    }

    @Test
    public void castsGoToTheNearbyAppAndNeedADeviceId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        IOTCast.sendCast(activity, "hello", "");
        IOTCast.sendMutiCast(activity, new ArrayList<>(), "");
        // An empty device id makes both casts start nothing.
        assertNull(shadow.getNextStartedActivity());

        IOTCast.sendCast(activity, "hello", "dev1");
        Intent cast = shadow.getNextStartedActivity();
        // The cast goes to a fixed package with its action as a plain string and the device in the
        // "id" extra.
        assertEquals("miveren.hservices2", cast.getComponent().getPackageName());
        assertEquals("action_device_send", cast.getAction());
        assertEquals("dev1", cast.getStringExtra("id"));
        assertEquals("hello", cast.getStringExtra(Intent.EXTRA_TEXT));

        ArrayList<Uri> files = new ArrayList<>(Arrays.asList(Uri.parse("content://x/1"), Uri.parse("content://x/2")));
        IOTCast.sendMutiCast(activity, files, "dev1");
        Intent multi = shadow.getNextStartedActivity();
        assertEquals("miveren.hservices2", multi.getComponent().getPackageName());
        assertEquals("action_device_send_muti", multi.getAction());
        assertEquals("dev1", multi.getStringExtra("id"));
        // The file URIs travel as the EXTRA_STREAM list.
        assertEquals(files, multi.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));

        IOTCast.startDevicePicker(activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The picker is started for a result with CODE_CAST_PICKER, so the caller can match the
        // answer in onActivityResult.
        assertEquals(HCommons.CODE_CAST_PICKER, picker.requestCode);
        assertEquals("action_device_picker", picker.intent.getAction());
        assertEquals("miveren.hservices2.Activities.NearbyActivity", picker.intent.getComponent().getClassName());
    }
}
