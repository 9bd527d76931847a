/*
 * Opens the system chooser with a mailto SENDTO intent carrying recipients, subject and body text;
 * the first overload also attaches a file URI built from a path. When no activity can handle the
 * intent, both overloads show a short toast instead.
 */
package miveren.hlibs.android.inet

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

class Emails {
    companion object {
        @JvmStatic
        fun sendMail(receiver: Array<String>?, subject: String?, data: String?, filePath: String, title: String?, context: Context) {
            // ACTION_SENDTO together with the mailto: data below limits the chooser to apps that
            // handle that scheme.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.type = "text/plain"

            intent.putExtra(Intent.EXTRA_EMAIL, receiver)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://$filePath"))
            intent.putExtra(Intent.EXTRA_TEXT, data)

            intent.data = Uri.parse("mailto:");

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            try {
                // The chooser is the activity that actually starts, so it gets
                // FLAG_ACTIVITY_NEW_TASK too, which Android requires when starting from a
                // non-Activity context.
                context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
            }
        }

        @JvmStatic
        fun sendMail(receiver: Array<String>?, subject: String?, data: String?, title: String?, context: Context) {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.type = "text/plain"

            intent.putExtra(Intent.EXTRA_EMAIL, receiver)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, data)

            intent.data = Uri.parse("mailto:");

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            try {
                context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
