/*
 * Checks that Emails.sendMail starts a chooser with the given title around an ACTION_SENDTO
 * "mailto:" intent carrying the recipients, subject and body, and, in the form with a file path,
 * that file as EXTRA_STREAM. startedMail pops the next started activity from the application
 * shadow and checks the parts all calls share, so it must follow exactly one sendMail. When no
 * activity can take the chooser, sendMail shows a toast instead.
 */
package miveren.hlibs.android.inet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] to = {"ops@example.org"};

    /** The mail intent inside the chooser sendMail started. */
    private Intent startedMail(String chooserTitle) {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(chooserTitle, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(to, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return mail;
    }

    @Test
    public void sendMailWithAFileAttachesIt() {
        Emails.sendMail(to, "Crash log", "See attached", "/sdcard/log.txt", "Report", app);
        Intent mail = startedMail("Report");
        assertEquals("Crash log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See attached", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file:///sdcard/log.txt"), mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void sendMailWithATitleShowsItAndToastsWhenNoMailAppTakesIt() {
        Emails.sendMail(to, "Hello", "Body", "Contact us", app);
        Intent mail = startedMail("Contact us");
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

        // With checkActivities on, the shadow makes startActivity throw when nothing resolves the
        // intent, which is the case here, and sendMail turns that failure into the toast checked
        // below.
        shadowOf(app).checkActivities(true);
        Emails.sendMail(to, "Hello", "Body", "Contact us", app);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }
}
