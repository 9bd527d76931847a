/*
 * Three compat helpers are tested on Robolectric. BluetoothCompat.writeCharacteristic writes to a
 * shadow GATT, and its returned status is checked. IntentCompat's pending flags are used to create
 * the same PendingIntent twice, checking whether it is immutable and whether it updates.
 * USBCompat.getProductInfo reads a UsbDevice built with a fixed vendor, product and name.
 */
package miveren.hlibs.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/** BluetoothCompat, IntentCompat and USBCompat. */
@RunWith(RobolectricTestRunner.class)
public class CompatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bluetoothWriteSendsTheBytesAndPassesTheStatusOn() {
        BluetoothManager manager = app.getSystemService(BluetoothManager.class);
        // The GATT comes from the shadow for a fixed remote address and is given an empty callback
        // before any write.
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(manager.getAdapter().getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { });
        BluetoothGattCharacteristic led = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Two bytes are written, and the shadow later hands back the exact same array.
        byte[] on = {1, 0x7f};

        // Not yet part of a service: the failure status comes back as is.
        assertEquals(BluetoothGatt.GATT_FAILURE, BluetoothCompat.Companion.writeCharacteristic(on, led, gatt));
        // Adding the characteristic to a service is what lets the same write succeed.
        new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(led);
        // Success comes back as BluetoothStatusCodes.SUCCESS, while failure above came back as
        // BluetoothGatt.GATT_FAILURE.
        assertEquals(BluetoothStatusCodes.SUCCESS, BluetoothCompat.Companion.writeCharacteristic(on, led, gatt));
        assertArrayEquals(on, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void pendingCurrentFlagsMakeAnImmutablePendingIntentThatUpdates() {
        int flags = IntentCompat.Companion.getPendingCurrent();
        // Both intents use request code 3 and the same target, and differ only in an extra. Extras
        // do not count toward PendingIntent identity, so the second call returns the first
        // PendingIntent.
        PendingIntent first = PendingIntent.getActivity(app, 3, new Intent(app, Activity.class).putExtra("n", 1), flags);
        PendingIntent again = PendingIntent.getActivity(app, 3, new Intent(app, Activity.class).putExtra("n", 2), flags);
        assertTrue(first.isImmutable());
        assertEquals(first, again);
        // The saved intent carries n=2, so the second call replaced the extras instead of keeping
        // the first ones.
        assertEquals(2, shadowOf(first).getSavedIntent().getIntExtra("n", 0));
    }

    @Test
    public void usbProductInfoIsVendorProductAndName() {
        // The device has vendor 1027, product 24577, manufacturer FTDI, product name FT232R and no
        // configurations. The serial reader returns A1.
        UsbDevice ftdi = new UsbDevice.Builder("/dev/bus/usb/001/002", 1027, 24577, 0, 0, 0, "FTDI", "FT232R",
                "6.0", new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "A1";
                    }
                });
        // The result is vendor/product-name. Neither the manufacturer nor the serial appears in
        // it.
        assertEquals("1027/24577-FT232R", USBCompat.Companion.getProductInfo(ftdi));
    }
}
