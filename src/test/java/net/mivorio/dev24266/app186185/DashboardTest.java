/*
 * Checks the dashboard activity under Robolectric: its list rows start the activity classes named
 * in a string array, its start and stop reach the analytics tracker, its share menu starts a send
 * chooser, and its ad container stays hidden. start brings each activity up through setup and then
 * idles the main looper, so posted work is done before any assertion.
 */
package net.mivorio.dev24266.app186185;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static Dashboard_000 start(ActivityController<Dashboard_000> controller) {
        Dashboard_000 activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void tappingEachItemStartsTheActivityAtItsIndex() {
        Dashboard_000 activity = start(Robolectric.buildActivity(Dashboard_000.class));
        assertEquals("Dashboard", activity.getSupportActionBar().getTitle().toString());
        String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.dashboard_list);
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < classNames.length; i++) {
            // Each tap is checked against the next started activity, so each row must start
            // exactly one activity, in the array's order.
            list.getChildAt(i).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(classNames[i], started.getComponent().getClassName());
        }
        // Until the next layout the rows have no adapter position, and a tap starts nothing.
        list.getAdapter().notifyDataSetChanged();
        list.getChildAt(0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startAndStopReachTheAnalyticsTracker() {
        EasyTracker tracker = EasyTracker.getInstance(null);
        // The test expects the tracker's a to be one higher after the activity starts and back at
        // this value after pause and stop.
        int active = tracker.a;
        ActivityController<Dashboard_000> controller = Robolectric.buildActivity(Dashboard_000.class);
        start(controller);
        assertEquals(active + 1, tracker.a);
        Map<String, String> hit = tracker.hits.get(tracker.hits.size() - 1);
        // The newest hit carries the activity's canonical class name under "&cd".
        assertEquals(Dashboard_000.class.getCanonicalName(), hit.get("&cd"));
        controller.pause().stop();
        assertEquals(active, tracker.a);
        // Events are sent only once the app has initialized Analytics with its context.
        int hits = tracker.hits.size();
        Analytics.sendEvent("category", "action", "label");
        assertEquals(hits + 1, tracker.hits.size());
    }

    @Test
    public void sharedMenuSharesTheAppFromTheDashboard() {
        Dashboard_000 activity = start(Robolectric.buildActivity(Dashboard_000.class));
        MenuItem share = activity.toolbar.getMenu().findItem(R.id.share_app);
        assertTrue(share.isVisible());
        activity.onOptionsItemSelected(share);
        // The started activity wraps the real share intent in EXTRA_INTENT, as a chooser does; its
        // text must contain the app's name.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.app_name)));
    }

    @Test
    public void adContainerStaysHiddenWhenNoBannerServiceIsAvailable() {
        Dashboard_000 activity = start(Robolectric.buildActivity(Dashboard_000.class));
        // GONE rather than INVISIBLE, so the hidden container takes no room in the layout.
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }
}
