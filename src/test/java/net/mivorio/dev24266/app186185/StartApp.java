package net.mivorio.dev24266.app186185;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a launcher would and prints what its first screen shows.
 * Not one of the tests: run it with mvn -B -q test -Dtest=StartApp (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher activity comes from the manifest, so this follows whatever activity the
        // manifest names.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws if the launch component is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs posted work so the list rows are bound before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder screen = new StringBuilder(launcher.getSimpleName()).append('\n');
        screen.append("[ ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append(" ]\n");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.dashboard_list);
        // Only attached rows are counted, so rows past the visible area are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            screen.append("  ").append(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText()).append('\n');
        }
        System.out.print(screen);
    }
}
