/*
 * Formats a USB device label such as "1234/5678-Widget"; a missing product name prints as null.
 */
package miveren.hlibs.compat

import android.hardware.usb.UsbDevice

class USBCompat {
    companion object{
        fun getProductInfo(device: UsbDevice): String{
            return "${device.vendorId}/${device.productId}-${device.productName}"
        }
    }
}
