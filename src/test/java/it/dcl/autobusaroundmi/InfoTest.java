/*
 * Checks the info screen and the donate entry of the home drawer, opening each item with
 * AppTestSupport and reading the Intent it starts from the Robolectric shadow of HomeActivity.
 */
package it.dcl.autobusaroundmi;

import static it.dcl.autobusaroundmi.AppTestSupport.launchHome;
import static it.dcl.autobusaroundmi.AppTestSupport.openDrawerItem;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import it.dcl.autobusaroundmi.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The info screen with its e-mail link, and the donate entry. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Test
    public void infoShowsItsTextsAndVersionAndTheEmailLineStartsASendIntent() {
        HomeActivity home = launchHome();
        openDrawerItem(home, R.id.navigation_item_9);
        String screen = AppTestSupport.screenText(home.findViewById(R.id.content_frame));
        // The content frame's whole visible text is checked only at its two ends: the app name
        // opens it and the version line closes it, so a version change must update this expected
        // text.
        assertTrue(screen, screen.startsWith("AutobusAroundMI\nTempi di attesa"));
        assertTrue(screen, screen.endsWith("Versione 3.11.1\n"));

        home.findViewById(R.id.infoTextViewEmail).performClick();
        // Tapping the e-mail line starts a chooser that wraps an ACTION_SEND intent, which carries
        // the address in EXTRA_EMAIL as a one-element array.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"contact@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void donateOpensTheStorePage() {
        HomeActivity home = launchHome();
        openDrawerItem(home, R.id.navigation_item_10);
        // Donate opens no screen inside the app; it fires an ACTION_VIEW intent at the store page
        // of the donate package.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=it.dcl.autobusaroundmidonate", store.getDataString());
    }
}
