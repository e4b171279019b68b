/*
 * Hosts a single WebView page inside the app's toolbar activity and decides where each link goes.
 * onCreate configures the WebView, attaches the two nested clients and a download listener, then
 * loads a page: an asset path from the launching intent, the saved WebView state, or a default URL
 * resource. PageWebViewClient sends non-web schemes to other apps through intents and keeps the
 * last handled URL in lastUrl, so that an about:blank navigation can replay it. A failed load of
 * the main page blanks the view and offers a retry. GeoWebChromeClient keeps a geolocation prompt
 * pending until onRequestPermissionsResult answers it under request code 1.
 */
package net.mivorio.dev24266.app186185;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website788678 extends MivorioActivity {
    /**
     * Last URL that started loading other than about:blank. Refresh and Retry reload it, and
     * handleLoadError uses it to tell a failure of the main page from a failure of a subresource.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the error dialog is only shown while it is set.
     */
    private boolean resumed;
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means not yet set; onCreate then fills it from AppLabels.
     */
    int labelId = -1;

    private int pendingRequestCode = -1;
    private boolean externalLinks = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still show the progress view.
     */
    private boolean loading = false;
    /**
     * While false, every geolocation prompt is denied at once and onCreate leaves WebView
     * geolocation off.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Callback and origin from a geolocation prompt waiting on a permission request;
     * onRequestPermissionsResult answers them and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Fine and coarse location are always requested together, under request code 1.
     */
    private static String[] LOCATION_PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Calls a WebView method by name, ignoring it when unavailable
    private void invokeWebViewMethod(String name) {
        // Looks up a public no-argument method at run time, so a method the device's WebView lacks
        // is skipped. Exceptions thrown by the method itself are swallowed as well.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(name).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Answers storage quota and geolocation requests from page content, using the activity's
     * runtime permission flow.
     */
    final class GeoWebChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // request twice the estimated database size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // The last argument false keeps the denial from being remembered, so the page can
                // ask again later.
                callback.invoke(origin, false, false);
                return;
            }

            // Access is allowed only when both location permissions are already granted; otherwise
            // the prompt stays pending.
            if (ContextCompat.checkSelfPermission(Website788678.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(Website788678.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Kept on the activity so that the dialog listeners and onRequestPermissionsResult
                // can answer the same prompt later.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // If first time asking, or user chose "Don't ask again", just request directly
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Website788678.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Website788678.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Request code 1 must match the case handled in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Website788678.this, LOCATION_PERMISSIONS, 1);
                } else {
                    // Show rationale dialog
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener rationaleClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The system then shows its own prompt, and its answer arrives
                                    // in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Website788678.this, LOCATION_PERMISSIONS, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // User clicked on 'Cancel' on button press
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;

                                default:
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener rationaleCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // User clicked 'Cancel' on back button
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    // Dismissing the dialog, by either button or by back, denies the prompt, so
                    // the page gets an answer in every case.
                    new AlertDialog.Builder(Website788678.this).setMessage(message)
                        .setPositiveButton(android.R.string.ok, rationaleClickListener)
                        .setNegativeButton(android.R.string.cancel, rationaleClickListener)
                        .setOnCancelListener(rationaleCancelListener)
                        .create().show();
                }
            }
        }

    }

    /**
     * Routes navigations by URI scheme and handles load errors. It shares currentUrl, loading and
     * refreshItem with the activity.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Most recently handled URL; starts empty.
         */
        String lastUrl;

        private PageWebViewClient() {
            lastUrl = "";
        }

        /**
         * Returns true when the URL has been dealt with here and the WebView must not load it, or
         * false to let the WebView load it. Every branch that hands a URL elsewhere records it in
         * lastUrl, so a later about:blank navigation can replay it.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            // Branch order matters. Internal URIs and the tel, mailto, geo, market and vnd.youtube
            // schemes are handled before the externalLinks branch, so they never go to an external
            // browser. sms and smsto reach their branch only while externalLinks is false.
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Which URIs count as internal is decided by UriUtils. The navigation is consumed even
            // when LinkLauncher cannot open the URI.
            if (UriUtils.isInternalUri(uri)) {
                if (!LinkLauncher.tryOpen(Website788678.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();

                return true;

            } else if ("tel".equals(scheme)) {
                // The tel URI is normalized and then rewritten before the dial intent is built.
                // ACTION_DIAL only opens the dialer; it does not place a call.
                startIntent(Intent.ACTION_DIAL, UriConverter.rewrite(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);

                return true;

            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // The boolean result of launchIntentForUrl is not used here; on failure the user
                // has already seen a toast.
                launchIntentForUrl(UriConverter.rewrite(uri, 5432), scheme);

                return true;

            } else if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5418), R.string.no_email_clients_configured);

                return true;
            } else if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);

                return true;
            } else if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);

                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinks) {
                // While externalLinks is set, web URIs stay in the WebView and any other URI is
                // converted by toExternalUri and handed to LinkLauncher.openInBrowser.
                Uri intentUri = null;
                String intentUriString = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        // Let the WebView load it
                        lastUrl = url;
                        return false;
                    } else {
                        intentUri = UriConverter.toExternalUri(uri);
                    }

                    // If toExternalUri returned null, this line throws, and the catch below then
                    // shows the generic failure toast.
                    intentUriString = intentUri.toString();
                    try {
                        LinkLauncher.openInBrowser(webView.getContext(), intentUriString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUriString;

                    return true;

                } catch (Exception e) {
                    // fall through to the error message below
                }

                // Only exceptions from inside the try reach this point. If intentUri was already
                // set, the conversion succeeded and a later step failed, so the converted URI is
                // shown and recorded instead of the original.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUriString;

                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;

                return true;

            } else if ("file:///android_asset/webkit/".equals(url)) {
                // This exact asset URL loads in the WebView and leaves lastUrl unchanged.
                return false;

            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Hand the last URL to its app again, or reload it in the WebView
                boolean replay = false;
                // lastUrl is replayed through handleUrl only when its scheme is one this client
                // sends to another app. Any other URL, such as the page that failed before
                // handleLoadError blanked the view, is loaded again in the WebView.
                Uri lastUriObj = Uri.parse(lastUrl);
                if (lastUriObj != null) {
                    String lastScheme = lastUriObj.getScheme();
                    replay = "mivorio".equals(lastScheme) ||
                        "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) ||
                        "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (replay) {
                    // The recursion stops after one level, because lastUriObj has one of the
                    // listed schemes and so cannot take the about:blank branch again. Its result
                    // is ignored, and the navigation to about:blank is consumed.
                    handleUrl(webView, lastUriObj);
                } else {
                    webView.loadUrl(lastUrl);
                }

                return true;

            } else { // anything

                // Any other URL is recorded and left to the WebView to load.
                lastUrl = url;

                return false;
            }
        }

        private boolean launchIntentForUrl(Uri uri, String scheme) {
            // lastUrl is recorded before the attempt, so it is set even when no app can take the
            // intent.
            lastUrl = uri.toString();
            try {
                // Building or starting the intent may throw; either failure ends in a toast and
                // false.
                Intent intent = LinkLauncher.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean startIntent(String action, Uri uri, int appMissingMessageResId) {
            // Same pattern as launchIntentForUrl. A resource id of 0 fails silently, without a
            // toast.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (appMissingMessageResId != 0)
                    Toast.makeText(getApplicationContext(), appMissingMessageResId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            loading = false;
            if (refreshItem != null) {
                // Removing the action view brings back the plain refresh icon that
                // startRefreshAnimation replaced.
                MenuItemCompat.setActionView(refreshItem, null);
            }

            // Writes cookies to storage after each page finishes, using the instance created in
            // onCreate.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Make sure about:blank does not get into history
                webView.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // about:blank is skipped so that after an error currentUrl still holds the failed
            // page, for Retry and Refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Both overloads go to handleLoadError. The newer one also reports subresource
            // failures, which handleLoadError ignores unless the URL equals currentUrl.
            handleLoadError(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            handleLoadError(webView, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // This is the activity's WebView field, since the parameter is named view. After it is
            // destroyed and set to null, the null checks in onKeyDown, onOptionsItemSelected,
            // onSaveInstanceState and invokeWebViewMethod skip it. Returning true tells WebView
            // that the app handled the crash, so the app keeps running.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return handleUrl(webView, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed and not loaded, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(webView, Uri.parse(url));
        }

        private void handleLoadError(WebView webView, String url) {
            // Only a failure of the page that was last started blanks the view; a failed image or
            // script does not.
            if (currentUrl != null && currentUrl.equals(url)) {
                // Blank the page
                webView.loadUrl("about:blank");

                // No dialog is built for an activity that is paused or finishing.
                if (resumed && !isFinishing()) {
                    // Show an alert and offer retry option
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website788678.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Reads currentUrl when the button is pressed, not when the dialog
                                // was built.
                                webView.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            // Shows the progress layout in place of the refresh item until onPageFinished resets
            // it; it does nothing before the menu exists.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website788678_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * One checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (labelId == -1) {
            // Runs only while labelId still holds the -1 set at construction.
            labelId = AppLabels.getDefaultTitleRes(this);
        }
        setToolbarTitle(R.string.Website788678_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // The chrome client must be in place before any page can raise a geolocation prompt.
        webView.setWebChromeClient(new GeoWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed content mode and per-WebView third-party cookies exist only from API 21, so older
        // devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All four zoom-related settings follow zoomEnabled, while the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        // Hide zoom controls
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);

        // Zoom out if the content width is greater than the width of the viewport
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);

        // Enable responsive layout
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands each download to any app that can view that URL and MIME type; if none can, the
        // URL goes to the browser through LinkLauncher.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent;
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LinkLauncher.openInBrowser(webView.getContext(), url);
                }
            }
        });


        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("net.mivorio.dev24266.app186185.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("") && hasNoParentSegments("file:///android_asset/Website788678" + page)) {
            page = "file:///android_asset/Website788678" + page;
            webView.loadUrl(page);
        } else {
            // Saved state is restored only when no page from the intent is loaded.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website788678_webview_content));
            }
        }

        // Fills the content ad slot in the layout; onDelayedAdLoad repeats the same call.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }
    
    // Checks that a page URL does not step out of its asset folder
    private static boolean hasNoParentSegments(String url) {
        // getPathSegments returns decoded segments, so an encoded slash stays inside one segment;
        // the split on / and \ catches it. For example, the path "/a%2F..%2Fb" gives the segment
        // "a/../b", which contains "..", so the method returns false.
        Uri uri = Uri.parse(url);
        for (String segment : uri.getPathSegments()) {
            for (String part : segment.split("[/\\\\]")) {
                if ("..".equals(part.trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a load started before the menu existed, onPageStarted had no item to animate, so the
        // progress view is shown now.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through WebView history; only when there is none does the
        // activity handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.webView != null && this.webView.canGoBack()) {
                this.webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // currentUrl is loaded rather than calling reload(), because after an error
                    // the WebView shows about:blank, and reload() would only reload the blank
                    // page.
                    if (currentUrl != null) {
                        this.webView.loadUrl(currentUrl);
                    } else {
                        this.webView.reload();
                    }
                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses WebView work through reflection, since the method may not exist on every WebView.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // location permission request
                // Without a pending prompt, there is nothing to answer here, and the result goes
                // to the parent class.
                if (pendingGeoCallback == null || pendingGeoOrigin == null) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                }

                boolean granted = false;
                // Grants only when the result array is non-empty and every entry is granted. An
                // empty array, as from an interrupted request, means denied.
                if (grantResults.length > 0) {
                    granted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                }

                // Answers the page, then clears the pending pair so that the next prompt starts
                // fresh.
                pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");

        // Resumes cookie syncing after onPause stopped it; resumed then allows error dialogs
        // again.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (this.webView != null) {
            // onCreate restores this state only when the intent carries no page.
            this.webView.saveState(outBundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // This layout must provide the webView1 view and contentAdLayout used in onCreate.
        setContentView(R.layout.webview_main);
    }

}
