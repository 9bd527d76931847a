/*
 * Checks two picker screens under Robolectric. WifiSelector lists the scan results set on the
 * shadow WifiManager and returns the tapped network's SSID and BSSID as CharSequence extras.
 * StoragePicker, with TwoVolumes as a shadow, turns down a volume that reports no free space,
 * shows an alert and stays open. Once ShadowStatFs reports room, the same tap returns the new path
 * and index with the previous ones and makes the new path the default. network builds a ScanResult
 * with only SSID and BSSID set.
 */
package miveren.hlibs.android.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import miveren.hlibs.R;
import miveren.hlibs.android.Rows;
import miveren.hlibs.android.helper.StorageTest;
import miveren.hlibs.android.helper.StorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;

import storagevolumes.TwoVolumes;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    private static ScanResult network(String ssid, String bssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        return r;
    }

    @Test
    public void wifiSelectorListsScanResultsAndReturnsTheTappedOne() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                network("Home", "02:00:00:00:00:01"), network("Cafe", "02:00:00:00:00:02")));
        WifiSelector selector = Robolectric.buildActivity(WifiSelector.class).setup().get();
        // One adapter item for each scan result.
        assertEquals(2, selector.adapter.getItemCount());
        Rows.click(selector.findViewById(R.id.hn_rcvListWifi), "Cafe");
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        Intent picked = shadowOf(selector).getResultIntent();
        assertEquals("Cafe", picked.getCharSequenceExtra("_ssid").toString());
        assertEquals("02:00:00:00:00:02", picked.getCharSequenceExtra("_bssid").toString());
        assertTrue(selector.isFinishing());
    }

    @Test
    @Config(shadows = TwoVolumes.class)
    public void storagePickerRefusesAStorageWithoutRoomAndReturnsTheChosenOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Storage state is cleared, and then internal is set as the default, so the result's
        // "previous" extras are the internal path and index 0.
        StorageTest.forgetStorage();
        StorageHelper.setDefaultToIntenal(app);
        // The external path carries a trailing slash because that is the form the picker returns
        // and stores.
        String internal = app.getFilesDir().getPath(), sd = app.getExternalFilesDirs(null)[0].getPath() + "/";
        StoragePicker picker = Robolectric.buildActivity(StoragePicker.class).setup().get();

        // No stats are registered yet for this volume, so it reports no room. The picker stays
        // open and the default stays internal.
        Rows.click(picker.findViewById(R.id.hn_rv_list_storages), "Storage 1"); // no free space there
        assertEquals("Not enough free memory", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(picker.isFinishing());
        assertEquals(internal, StorageHelper.getDefaultSDPath(app));

        // Registers 1000 blocks for the block count, free blocks and available blocks, so the same
        // tap now passes the space check.
        ShadowStatFs.registerStats(TwoVolumes.volume(1), 1000, 1000, 1000);
        Rows.click(picker.findViewById(R.id.hn_rv_list_storages), "Storage 1");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent chosen = shadowOf(picker).getResultIntent();
        // The result carries the chosen path and index along with the path and index that were the
        // default before.
        assertEquals(sd, chosen.getStringExtra("_data"));
        assertEquals(1, chosen.getIntExtra("_data_index", -1));
        assertEquals(internal, chosen.getStringExtra("_data_pre"));
        assertEquals(0, chosen.getIntExtra("_data_pre_index", -1));
        assertEquals(sd, StorageHelper.getDefaultSDPath(app));
        assertTrue(picker.isFinishing());
    }
}
