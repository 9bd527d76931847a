/*
 * Picks PendingIntent flags. FLAG_UPDATE_CURRENT is always set, and FLAG_IMMUTABLE is added from
 * Android 12, which requires a mutability flag.
 */
package miveren.hlibs.compat

import android.app.PendingIntent
import android.os.Build

class IntentCompat {
    companion object{
        fun getPendingCurrent(): Int{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            }
            return PendingIntent.FLAG_UPDATE_CURRENT
        }
    }
}
