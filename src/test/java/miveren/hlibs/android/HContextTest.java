/*
 * Checks HContext helpers under Robolectric. The cases cover loading a library drawable and
 * listing sharing-key provider URIs without the caller's own. They ask the TV push app for its
 * state and read its token from a content provider. They also register an exported receiver, put a
 * service in the foreground, and start a service while absorbing a refusal. Host and TokenProvider
 * are the minimal components the service and provider cases need.
 */
package miveren.hlibs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HContextTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Most helpers are called through the companion object; DrawableCompat and
     * startBackgroudService are called on the class itself.
     */
    private final HContext.Companion hc = HContext.Companion;

    /** A service for HContext to start and bring to the foreground. */
    public static class Host extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            // Returning null means the service cannot be bound; only starting it is tested.
            return null;
        }
    }

    /** Stands for the TV push app's provider, which hands out the token through getType. */
    public static class TokenProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Only a URI whose query is exactly token gets a type; the token test expects
         * getTVPushToken to return this type string.
         */
        @Override public String getType(Uri uri) { return "token".equals(uri.getQuery()) ? "tok-42" : null; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void drawableCompatLoadsALibraryDrawable() {
        assertNotNull(HContext.DrawableCompat(app, miveren.hlibs.R.drawable.hnlibs_ic_delete));
    }

    @Test
    public void sharingKeysLeaveOutTheCallersOwn() {
        // The caller passes its own provider URI, and the result must hold other sharing URIs but
        // never that one.
        String mine = "content://zalroria.tasker.localkeysharing";
        Set<String> keys = hc.getSharingKey(mine);
        assertFalse(keys.contains(mine));
        assertTrue(keys.contains("content://zalroria.hnote.localkeysharing"));
    }

    @Test
    public void tvPushStateIsAskedForAndTheTokenReadFromItsProvider() {
        hc.sendUpdatePushState(app);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The request is the last broadcast recorded, so broadcasts sent earlier do not affect the
        // check.
        Intent ask = sent.get(sent.size() - 1);
        assertEquals(HContext.ACTION_TV_PUSH_SERVICE_GET_STATE, ask.getAction());
        assertEquals("com.zalroria.tv_push", ask.getPackage());
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the push app even when that app
        // is in the stopped state.
        assertTrue((ask.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);

        // With no provider answering, the token comes back as an empty string rather than null or
        // an exception.
        assertEquals("", hc.getTVPushToken(app)); // push app not installed
        // Registering a provider under the push app's authority makes the same lookup succeed.
        Robolectric.buildContentProvider(TokenProvider.class).create("com.zalroria.tv_push");
        assertEquals("tok-42", hc.getTVPushToken(app));
    }

    @Test
    public void globalReceiversAreExportedAndGetTheirBroadcasts() {
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        hc.registerGlobalBroadcast(app, receiver, new IntentFilter(HContext.ACTION_CLOUD_PAYLOAD));
        app.sendBroadcast(new Intent(HContext.ACTION_CLOUD_PAYLOAD));
        // Delivery is posted to the main looper, so it must be idled before counting.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, got.size());
        // The registration's flags are read from Robolectric's record of registered receivers.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.broadcastReceiver == receiver)
                assertTrue((w.flags & Context.RECEIVER_EXPORTED) != 0);
    }

    @Test
    public void startForegroundShowsTheNotification() {
        Host service = Robolectric.buildService(Host.class).create().get();
        Notification notification = new Notification.Builder(app, "ch").setContentTitle("Casting").build();
        // The last argument is null; the shadow must then record id 7 and this exact notification
        // instance.
        hc.startForeground(service, 7, notification, null);
        ShadowService shadow = shadowOf(service);
        assertEquals(7, shadow.getLastForegroundNotificationId());
        assertSame(notification, shadow.getLastForegroundNotification());
    }

    @Test
    public void startBackgroudServiceStartsTheServiceAndSwallowsARefusal() {
        Intent start = new Intent(app, Host.class);
        // An explicit intent naming Host is started normally and recorded.
        HContext.startBackgroudService(app, start);
        assertEquals(start.getComponent(), shadowOf(app).getNextStartedService().getComponent());

        HContext.startBackgroudService(app, new Intent("implicit.not.allowed")); // refused, not thrown
        // The refused implicit intent must return normally and leave no started service on record.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
