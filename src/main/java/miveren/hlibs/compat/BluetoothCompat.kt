/*
 * Writes a GATT characteristic on either side of the Android 13 API change. On Android 13 and
 * later it returns the new call's status code. Older versions return 1 if the write was started
 * and 0 otherwise.
 */
package miveren.hlibs.compat

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build

class BluetoothCompat {
    companion object {
        fun writeCharacteristic(data: ByteArray, characteristic: BluetoothGattCharacteristic, gatt: BluetoothGatt): Int {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                return gatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            }
            // The legacy path keeps the characteristic's existing write type rather than forcing
            // no-response.
            characteristic.value = data
            return if(gatt.writeCharacteristic(characteristic)) 1 else 0
        }
    }
}
