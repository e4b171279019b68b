/*
 * Robolectric tests for the two web screens, Website788677 and Website788678. Each test starts a
 * screen through a shared helper that passes an optional page extra, flushes the main looper, and
 * reads back the URL the WebView last loaded. The tests call the WebViewClient callbacks directly
 * to check four things: how links reach other apps or fall back to toasts, the error dialog and
 * retry, the back key after the renderer dies, and which asset pages a screen will open. Most
 * checks run once for each screen.
 */
package net.mivorio.dev24266.app186185;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Extra key that the screen reads to pick its page; passing null means no page is given.
     */
    private static final String PAGE_EXTRA = "net.mivorio.dev24266.app186185.NAVIGATION_PAGE";
    private static final String ASSETS = "file:///android_asset/";

    /**
     * setup() runs create, start and resume; idling the main looper then runs posted tasks, so the
     * first load has happened before any check reads the loaded URL.
     */
    private static MivorioActivity start(Class<? extends MivorioActivity> screen, String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(PAGE_EXTRA, page);
        MivorioActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(MivorioActivity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    /**
     * Gives the last URL passed to the shadow WebView's load call, not what a real renderer would
     * show.
     */
    private static String loaded(MivorioActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void eachLinkEndsInItsAppOrInAToastWhenNoAppTakesIt() throws IOException {
        // link, the intent's action and data, the toast when no app can take it
        String[][] links = {
            {"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100", "No phone app found to dial this number"},
            {"sms:+1-555-0100", Intent.ACTION_VIEW, "sms:+1-555-0100", "No app found to open this link"},
            {"smsto:+1-555-0100", Intent.ACTION_SENDTO, "smsto:+1-555-0100", "No app found to open this link"},
            {"mailto:info@mivorio.test", Intent.ACTION_VIEW, "mailto:info@mivorio.test", "No e-mail app is set up"},
            {"geo:0,0?q=Berlin", Intent.ACTION_VIEW, "geo:0,0?q=Berlin", "No app found to show this place on a map"},
            {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "No app store found to open this link"},
            {"vnd.youtube:mivorio", Intent.ACTION_VIEW, "vnd.youtube:mivorio", "No app found to open this link"},
        };
        for (Class<? extends MivorioActivity> screen : new Class[] {Website788677.class, Website788678.class}) {
            MivorioActivity activity = start(screen, null);
            // The start page is bundled with the app.
            activity.getAssets().open(loaded(activity).substring(ASSETS.length())).close();
            WebView webView = webView(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // Returning false lets the WebView load an ordinary https page itself.
            assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.mivorio.test/"));

            for (String[] link : links) {
                assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
                Intent started = shadowOf(activity).getNextStartedActivity();
                // The link is the assertion message, so a failure names the row that broke.
                assertEquals(link[0], link[1], started.getAction());
                // The data is decoded before comparing; the tel row also expects the dashes
                // dropped, so "tel:+1-555-0100" must arrive as "tel:+15550100".
                assertEquals(link[2], Uri.decode(started.getDataString()));
            }
            // The blank page that follows an app link hands the link to its app again.
            assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
            // The youtube row is last in the table, so the blank page is expected to relaunch that
            // link.
            assertEquals("vnd.youtube:mivorio", shadowOf(activity).getNextStartedActivity().getDataString());

            // The mivorio scheme opens another screen by its class name and passes that screen's
            // title as an extra.
            assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio:Website788678"));
            Intent screenIntent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Website788678.class.getName(), screenIntent.getComponent().getClassName());
            assertEquals("Website 2", screenIntent.getStringExtra(Intent.EXTRA_TITLE));

            // With activity checking on, starting an intent that no installed activity resolves
            // throws ActivityNotFoundException, so every link here must fall back to the toast in
            // its row.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            for (String[] link : links) {
                assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
                assertEquals(link[0], link[3], ShadowToast.getTextOfLatestToast());
            }
            assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio:Nowhere"));
            assertEquals("Unable to open mivorio:Nowhere", ShadowToast.getTextOfLatestToast());
            // Checking is switched off again so the next screen in the loop starts the same way.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void failedMainPageShowsTheDialogAndRetryLoadsItAgain() {
        String page = "https://www.mivorio.test/news.html";
        for (Class<? extends MivorioActivity> screen : new Class[] {Website788677.class, Website788678.class}) {
            MivorioActivity activity = start(screen, null);
            WebView webView = webView(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // The refresh item shows an action view only while a page is loading, so its presence
            // is checked as a loading flag.
            MenuItem refresh = activity.toolbar.getMenu().findItem(R.id.refresh);

            client.onPageStarted(webView, page, null);
            assertNotNull(refresh.getActionView());
            Dialog before = ShadowDialog.getLatestDialog();
            // An error for a subresource such as a stylesheet must not open a dialog; assertSame
            // confirms the latest dialog is unchanged.
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", "https://www.mivorio.test/style.css");
            assertSame(before, ShadowDialog.getLatestDialog());

            // A main-page error swaps in about:blank; once that blank page finishes, the loading
            // view is gone, and refresh reloads the failed page rather than the blank one.
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", page);
            client.onPageFinished(webView, "about:blank");
            assertNull(refresh.getActionView());
            assertEquals("about:blank", loaded(activity));
            activity.onOptionsItemSelected(refresh);
            assertEquals(page, loaded(activity));

            // A second failure shows the dialog while about:blank stays loaded; the positive
            // button's reload only lands after the looper is idled.
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", page);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("about:blank", loaded(activity));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, loaded(activity));
        }
    }

    @Test
    public void backStillWorksAfterTheRendererIsGone() {
        for (Class<? extends MivorioActivity> screen : new Class[] {Website788677.class, Website788678.class}) {
            MivorioActivity activity = start(screen, null);
            WebView webView = webView(activity);
            // Returning true reports the lost renderer as handled, and the back key must still be
            // consumed afterwards.
            assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        }
    }

    @Test
    public void website788678RefusesAPageOutsideItsFolderAndOpensOneInIt() throws IOException {
        // A path that climbs out of the screen's own folder is refused, and the screen's default
        // content from its string resource is loaded instead.
        MivorioActivity refused = start(Website788678.class, "/../Website788677/index.html");
        assertEquals(refused.getString(R.string.Website788678_webview_content), loaded(refused));

        // A leading-slash path resolves inside the screen's asset folder, and opening the asset
        // proves the file is bundled.
        MivorioActivity opened = start(Website788678.class, "/help.html");
        assertEquals(ASSETS + "Website788678/help.html", loaded(opened));
        opened.getAssets().open("Website788678/help.html").close();
    }
}
