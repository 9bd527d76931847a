/*
 * Static Android helpers for drawables, shared content keys, the TV push client, receiver
 * registration and starting services. Each helper branches on the SDK level so one call works on
 * old and new platform versions.
 */
package miveren.hlibs.android

import android.app.Notification
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build

import androidx.appcompat.content.res.AppCompatResources

class HContext {
  companion object {

    @JvmStatic
    fun DrawableCompat(context: Context?, res:Int) = AppCompatResources.getDrawable(context!!, res)

    /**
     * One mutable set shared by every caller for the process lifetime.
     */
    private val supportedSharingKeys = mutableSetOf<String>(
      "content://zalroria.hnote.localkeysharing",
      "content://zalroria.tasker.localkeysharing",
      "content://com.zalroria.todos.localkeysharing",
      "content://zalroria.memberships.localkeysharing",
    )
    /**
     * Removes the given entry from the shared set itself and returns that same set, so each
     * removed entry stays absent for all later calls.
     */
    fun getSharingKey(currentContent: String) = supportedSharingKeys.also { it.remove(currentContent) }


    //region [TV Push client]
    const val ACTION_TV_PUSH_SERVICE_GET_STATE = "zalroria-push-status-get-state"

    // change from tvpush  service
    const val ACTION_TV_PUSH_SERVICE_CHANGE = "zalroria-push-status-change"

    fun sendUpdatePushState(context: Context){

      // Explicit package target plus FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach that
      // app even while it is in the stopped state.
      context.sendBroadcast(Intent(ACTION_TV_PUSH_SERVICE_GET_STATE).apply {
        `package` = "com.zalroria.tv_push"
        addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
      })
    }
    // new data
    const val ACTION_CLOUD_PAYLOAD ="push-new-payload-data"
    fun getTVPushToken(context: Context): String {
      return try {
        // The token is read as the MIME type the provider reports for this URI; a null result or
        // any exception yields an empty string.
        context.contentResolver.getType(Uri.parse("content://com.zalroria.tv_push?token")) ?: ""
      } catch (e: Exception) {
        ""
      }
    }
    //endregion


    fun registerGlobalBroadcast(
      context: Context,
      broadcastReceiver: BroadcastReceiver,
      filter: IntentFilter
    ) {
      // From O the flags overload is used and marks the receiver exported, so broadcasts from
      // other apps can reach it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.registerReceiver(broadcastReceiver,filter,  Context.RECEIVER_EXPORTED)
      } else context.registerReceiver(broadcastReceiver, filter)
    }


    fun startForeground(service: Service, id:Int, notification: Notification, serviceType: Int? = null){
      // From Q a foreground service type is passed, special-use when the caller gives none.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        service.startForeground(id, notification, serviceType ?: ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
      }else service.startForeground(id, notification)
    }

    @JvmStatic
    fun startBackgroudService(context: Context, serviceIntent: Intent?){
      // From O a foreground start is requested and any exception is printed and swallowed; older
      // versions use a plain start.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) try {
        context.startForegroundService(serviceIntent)
      } catch (e: Exception) {
       e.printStackTrace()
      }
      else context.startService(serviceIntent)
    }
  }
}
