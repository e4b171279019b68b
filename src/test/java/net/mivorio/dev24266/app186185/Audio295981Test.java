/*
 * Opens the Audio295981 screen through AudioScreens, which serves it a feed of episodes, and
 * checks the refresh menu item. While the feed is loaded again, the item shows a ProgressBar as
 * its action view. The list then grows from 6 to 7 rows, and the action view is cleared once the
 * new row shows.
 */
package net.mivorio.dev24266.app186185;

import static net.mivorio.dev24266.app186185.AudioScreens.list;
import static net.mivorio.dev24266.app186185.AudioScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio295981Test {

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinnerOnUntilTheListShowsIt() throws Exception {
        // try-with-resources closes AudioScreens even when an assertion fails.
        try (AudioScreens screens = new AudioScreens()) {
            Audio295981 screen = screens.start(Audio295981.class);
            assertEquals(6, list(screen).getAdapter().getItemCount());
            MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            assertNull(refresh.getActionView());

            // The feed is swapped before the click, so the reload gets the new feed, not the one
            // the screen opened with.
            screens.feed = AudioScreens.feed(3);
            assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            // The reload runs asynchronously, so the test waits until the seventh row appears
            // before checking its text and the spinner.
            screens.runUntil(() -> list(screen).getAdapter().getItemCount() == 7);
            assertEquals("Episode 3||", row(screen, 6));
            assertNull(refresh.getActionView());
        }
    }
}
