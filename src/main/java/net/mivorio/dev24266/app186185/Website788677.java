/*
 * An activity that hosts a WebView, shows either a bundled asset page or a configured start page,
 * and adds back-key history navigation, a refresh menu item with a spinner, link routing to other
 * apps, an offline dialog and location-permission prompts. ActivityWebViewClient decides which
 * navigations stay in the WebView and records the current page; the refresh item and the Retry
 * button use that page. The shared loading and refreshItem fields keep the spinner right whichever
 * of the menu and the page is ready first. ActivityWebChromeClient stores a pending geolocation
 * callback, and onRequestPermissionsResult answers and clears it.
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

public class Website788677 extends MivorioActivity
{
    /**
     * Both permissions are requested together, and onRequestPermissionsResult grants the page
     * location only when every returned result is granted.
     */
    private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, };
    /**
     * Lets onRequestPermissionsResult tell its own location request apart from results meant for
     * the superclass.
     */
    private final static int LOCATION_PERMISSION_REQUEST_ID = 1;

    private static ParentChecker parentChecker = new ParentChecker();
    
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means no label has been set, and onCreate then fills in the default title resource.
     */
    int labelId=-1;
    
    private int lastLabel = -1;
    /**
     * The last page that started loading other than about:blank; the refresh item and the Retry
     * button reload it.
     */
    private String currentUrl;
    /**
     * Set in onResume and cleared in onPause; handleError shows its dialog only while this is
     * true.
     */
    private boolean isResumed;
    /**
     * While false, sms links go to a messaging intent and the general external-link branch of
     * handleUrl is skipped.
     */
    private boolean handleExternalSchemes=false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created in the middle of a load
     * still shows the spinner.
     */
    private boolean loading = false;
    /**
     * While false, the WebView geolocation setting stays off and every page location prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five WebView zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a page geolocation request while the system permission dialog is open;
     * onRequestPermissionsResult answers it and clears it.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the WebView client callbacks can switch the spinner on and off later.
        refreshItem = menu.findItem(R.id.refresh);
        // The page may have started loading before the menu existed, and without this call the
        // spinner would not appear until the next page starts.
        if (loading) {
            startLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // currentUrl is preferred over reload() because after an error the WebView holds
        // about:blank, and reload() would only reload that blank page.
        case R.id.refresh:
            if (webView != null) {
                if (this.currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Replaces the refresh icon with the progress layout; onPageFinished sets the action view back
     * to null. Does nothing until the menu has been created.
     */
    protected final void startLoadingIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }


    @Override  public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and falls back to the default handling only when
        // there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
           webView.goBack();
           return true;
        }
        return super.onKeyDown(keyCode, event);
     }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Calls a public no-argument WebView method by name through reflection; lookup, access and
     * invocation failures are all swallowed so the lifecycle call goes on. Returns at once when
     * webView is null, for example after the render process died.
     */
    private void invokeWebViewMethod(String name) {
        final WebView w = webView;
        if (w == null) {
            return;
        }
        try {
            WebView.class.getMethod(name).invoke(w);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is in the background and starts again in
        // onResume.
        CookieSyncManager.getInstance().stopSync();
        // Cleared so that load errors arriving while paused do not open a dialog.
        isResumed = false;
    }


    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the back/forward list; onCreate restores it when no asset page is requested.
            webView.saveState(outState);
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
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request code with a waiting callback is handled here; every other
        // result goes to the superclass.
        if (requestCode != LOCATION_PERMISSION_REQUEST_ID || pendingCallback == null || pendingOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        
        // An empty results array, as when the request is interrupted, counts as denied; {GRANTED,
        // DENIED} also gives false because the loop stops at the first denial.
        boolean granted = false;
        if (grantResults.length > 0) {
            granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }

        // The final false means the WebView does not remember the decision for this origin.
        pendingCallback.invoke(pendingOrigin, granted, false);
        // Cleared so a later result cannot answer the same request twice.
        pendingCallback = null;
        pendingOrigin = null;
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The -1 sentinel is replaced only when no label was set earlier.
        if (labelId == -1) {
            labelId = AppLabels.getDefaultTitleRes(this);
        }

        setToolbarTitle(R.string.Website788677_activity_title);
        
        // The sync manager must exist before getInstance() is used in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new ActivityWebChromeClient());
        // Geolocation is switched on only when the flag allows it, matching the early denial in
        // onGeolocationPermissionsShowPrompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ActivityWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);            
        
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name.
        String dbPath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(dbPath);
        webView.getSettings().setDomStorageEnabled(true);
        
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and per-WebView third-party cookies are set only on Lollipop and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        // Plugins are switched on only above API 7.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // zoomEnabled switches pinch zoom, zoom support, overview mode and wide viewport together,
        // while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are handed to any app that can view the URL with its MIME type; if no app
        // matches, the URL opens in a browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);  
                i.setDataAndType(Uri.parse(url), mimetype);  
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    LinkLauncher.openInBrowser(webView.getContext(), url);
                }  
            }  
        });  
         
                
        String url = "";
        Intent myIntent = getIntent(); 
        if (myIntent != null) {
            
            url = myIntent.getStringExtra("net.mivorio.dev24266.app186185.NAVIGATION_PAGE");
        }
        // A null or empty extra falls through to the saved state or the configured start URL.
        if (url != null && !url.equals("")) {
            // This activity should load an HTML file from the Mivorio assets folder
            String path = "file:///android_asset/Website788677";
            path += (url);
            webView.loadUrl(path);
        }
        else
        {
            // After the activity is recreated, the saved history is restored instead of loading
            // the start page again.
            if(savedInstanceState!=null)
                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(R.string.Website788677_webview_content));
        }

        // Loads the bottom ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        LinearLayout rootLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, rootLayout, AdConfig.Placement.BOTTOM);
    }
     
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout rootLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, rootLayout, AdConfig.Placement.BOTTOM);
    }
    
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }


    @Override
    protected boolean isToolbarEnabled() {
        
        return true;
    }


    @Override
    public String[] getParentClassNamesArray() 
    {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    
    @Override
    protected String getActivityTitleForAnalytics() {
         return this.getString(R.string.Website788677_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
    
    
    /**
     * Routes each navigation either into the WebView or out to another app, tracks loading for the
     * spinner, and turns failures of the main page into an offline dialog.
     */
    final class ActivityWebViewClient extends WebViewClient 
    {
        /**
         * The last URL handed out or loaded; an about:blank navigation replays it.
         */
        String lastLoadedUrl = "";
        
        /**
         * Records the URI and starts an activity for it; any failure shows the given message
         * unless errorMsgId is 0. Callers ignore the result and treat the link as handled.
         */
        private boolean openIntent(String action, Uri uri, int errorMsgId) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMsgId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }


        /**
         * Same pattern for sms links, using the intent built by LinkLauncher.createSmsIntent; any
         * failure always shows the generic no-app message.
         */
        private boolean openWithIntent(Uri uri, String scheme) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = LinkLauncher.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }


        /**
         * Returns true when the link was handled outside the WebView and false to let the WebView
         * load it. The order matters: internal URIs first, then the fixed schemes, then the
         * general external branch when it is enabled, then the blank-page cases.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            String sc = uri.getScheme();
            String url = uri.toString();

            // Internal URIs are always consumed, and a toast is shown when tryOpen reports false.
            if (UriUtils.isInternalUri(uri)) {
                if (!LinkLauncher.tryOpen(Website788677.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            }
                        
            if ("tel".equals(sc)) {
                // The phone URI is normalized and then rewritten; ACTION_DIAL only fills in the
                // dialer and does not place the call.
                openIntent(Intent.ACTION_DIAL, UriConverter.rewrite(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // With handleExternalSchemes true, sms links skip this and reach the general external
            // branch instead.
            if (!handleExternalSchemes && ("sms".equals(sc)|| "smsto".equals(sc))) {
                openWithIntent(UriConverter.rewrite(uri, 5432), sc);
                return true;
            }
            
            // Like tel, the mailto, geo, market and vnd.youtube links are consumed even when no
            // app can open them, so the WebView never tries to load them.
            if ("mailto".equals(sc)) {
                openIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;            
            }

            if ("geo".equals(sc)) {
                openIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(sc)) {
                openIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(sc)) {
                openIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs stay in the WebView; any other URI is converted and opened in a browser,
            // and a missing browser gives a toast. An exception thrown inside the try falls
            // through to the messages below.
            if (handleExternalSchemes) {
                String newUrl = null;
                Uri newUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastLoadedUrl = url;
                        return false;                        
                    }
                    newUri = UriConverter.toExternalUri(uri);
                    newUrl = newUri.toString();
                    try {
                        LinkLauncher.openInBrowser(view.getContext(), newUrl);
                    }catch (ActivityNotFoundException e) {
                        String alertMsg = getString(R.string.no_app_found_to_open_url);
                        Toast.makeText(getApplicationContext(), alertMsg, Toast.LENGTH_SHORT).show();
                    }                    
                    lastLoadedUrl = newUrl;
                    return true;                    
                }catch(Exception e) {}

                // Reached only after an exception. A non-null newUri means the conversion worked
                // but a later step failed, so the converted address is shown and recorded. Every
                // branch here consumes the link.
                if (UriUtils.isWebUri(uri)) {
                    String alertMsg = getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri)));
                    Toast.makeText(getApplicationContext(), alertMsg, Toast.LENGTH_SHORT).show();                    
                }else if(newUri != null) {
                    String alertMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri));
                    Toast.makeText(getApplicationContext(), alertMsg, Toast.LENGTH_SHORT).show();                    
                    lastLoadedUrl = newUrl;
                    return true;                    
                }else {
                    String alertMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    Toast.makeText(getApplicationContext(), alertMsg, Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = url;
                return true;                
            }

            // This asset URL is left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
   
            // A navigation to about:blank replays lastLoadedUrl: for app schemes handleUrl runs
            // again, for example "tel:123" opens the dialer again, and any other URL is loaded in
            // the WebView.
            if ("about:blank".equalsIgnoreCase(url)) {
                uri = Uri.parse(lastLoadedUrl);
                String lastScheme = uri != null ? uri.getScheme() : null;
                boolean replay = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                if (replay) {
                    handleUrl(view, uri);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            }
            
            // Any other URL loads normally and is recorded for about:blank replay.
            lastLoadedUrl = url;
            return false;
        }
        
    
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // First priority is to check for a url that is empty
            if (url == null || url.equals("")) {
                // A null or empty URL is consumed, so nothing is loaded.
                lastLoadedUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }


        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // The request-based overload on newer platforms goes through the same routing.
            return handleUrl(view, request.getUrl());
        }
    

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,String url) {
            return super.shouldInterceptRequest(view, url);
        }
        

        @Override
        public void onLoadResource(WebView view, String url) {
        }
        

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, removes the spinner and flushes cookies to storage.
            loading = false;
            final MenuItem item = refreshItem;
            if (item != null) {
                MenuItemCompat.setActionView(item, null);
            }
            CookieSyncManager.getInstance().sync();
            // Once the blank error page has finished, the whole back/forward list is cleared.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }
 

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // currentUrl keeps the last real page so Retry and the refresh item can load it again
            // after the error page replaced it with about:blank.
            if (!url.equals("about:blank")) 
                currentUrl = url;

            // Set before the spinner starts so that a menu created later also shows it.
            loading = true;
            startLoadingIndicator();
        }
        
        
        /**
         * The dead WebView is destroyed and the field nulled, and the webView null checks
         * elsewhere then skip it. Returning true tells the system the app handled the loss.
         */
        @Override
        public boolean onRenderProcessGone(WebView view,
                                           RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
        
        
        /**
         * Reacts only when the failing URL is the current page, so errors in images or scripts are
         * ignored. The dialog appears only while the activity is resumed and not finishing, and
         * Retry can still reach the page because onPageStarted never replaces currentUrl with
         * about:blank.
         */
        private void handleError(final WebView view, String errorUrl) {
            if (currentUrl != null && currentUrl.equals(errorUrl)) {
                view.loadUrl("about:blank");
                if (isResumed && !isFinishing()) { 
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website788677.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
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
        

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older callback passes the failing URL as a string.
            handleError(view, failingUrl);
            
        }


        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // The request-based callback takes the URL from the request.
            handleError(view, req.getUrl().toString());
        }
    } 
    
    
    /**
     * Grows the storage quota for web databases and answers page geolocation prompts by way of
     * runtime permissions.
     */
    final class ActivityWebChromeClient extends WebChromeClient 
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The prompt is denied at once, and not remembered, when geolocation is off.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;                
            }

            int rfResult  = ContextCompat.checkSelfPermission(Website788677.this, Manifest.permission.ACCESS_FINE_LOCATION);
            int rcResult  = ContextCompat.checkSelfPermission(Website788677.this, Manifest.permission.ACCESS_COARSE_LOCATION);                    
            // When both permissions are already held, the page is allowed at once with no dialog.
            if (rfResult == PackageManager.PERMISSION_GRANTED && rcResult == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored so the rationale dialog or onRequestPermissionsResult can answer the page
            // later.
            pendingCallback = callback;
            pendingOrigin = origin;

            // When either permission was denied before, an explanation is shown first: OK asks the
            // system, and Cancel or dismissing the dialog denies the page.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Website788677.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website788677.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Website788677.this, locationPermissions, LOCATION_PERMISSION_REQUEST_ID);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingCallback.invoke(pendingOrigin, false, false);
                            break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingCallback.invoke(pendingOrigin, false, false);
                    }
                };
                final String message = getString(R.string.location_permission_request);
                AlertDialog.Builder builder = new AlertDialog.Builder(Website788677.this);
                builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create().show();
            } else {
                // With no explanation needed, the system is asked directly and
                // onRequestPermissionsResult delivers the answer.
                ActivityCompat.requestPermissions(Website788677.this, locationPermissions, LOCATION_PERMISSION_REQUEST_ID);
            }
        }
    }
}
