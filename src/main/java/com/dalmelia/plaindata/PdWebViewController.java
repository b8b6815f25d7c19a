/*
 * Runs a WebView that hosts a bundled page and bridges Java to that page's script. The constructor
 * configures the WebView, installs chrome and page clients, exposes a plaindataCallback object to
 * the page and loads the page. The ready handler fires once that page finishes loading. Java code
 * sends script through executeJS, which queues commands on the main thread and sends them as one
 * batch per round trip; commandActive holds back later batches until the page reports results
 * through executedJS. The page also pushes node load reports through update and data changes
 * through onChange, which are routed to node controllers, one-shot ready handlers and accessors.
 */
package com.dalmelia.plaindata;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdWebViewController {
    private final String TAG = PdWebViewController.class.getName();

    protected WebView webView;
    protected boolean isReady;
    protected PdWebViewControllerReadyHandler readyHandler;
    /**
     * Node controllers built from the page's "loaded" reports, keyed by node name; a later report
     * for the same name replaces the entry.
     */
    protected Hashtable<String, PdNodeController> nodeControllerByName;
    /**
     * One-shot handlers registered by loadNodeController and removed when a node with that name is
     * reported loaded.
     */
    protected 
    Hashtable<String,PdNodeControllerReadyHandler> nodeControllerReadyHandlerByName;
    
    /**
     * Accessors keyed by instance id, registered as soon as their creating script is queued, so
     * onChange can find them before the script has run.
     */
    protected Hashtable<String,PdAccessor> accessorById;
    /**
     * Callbacks waiting for a result, keyed by the command id embedded in the batch;
     * processResults removes each one when its id comes back.
     */
    private Hashtable<Integer,PdWebViewControllerExecutedJS> commandId2Callback
        = new Hashtable<Integer,PdWebViewControllerExecutedJS>();
    /**
     * Next id handed to a command that has a callback, counting up from 0; entries without a
     * callback keep -1.
     */
    private int commandId = 0;
    protected Vector<CommandQueueEntry> commandQueue = new Vector<CommandQueueEntry>();
    
    /**
     * Coalesces scheduling so at most one queue-processing runnable is pending on the main looper.
     */
    private boolean processCommandScheduled = false;
    /**
     * True from sending a batch until its results arrive through executedJS; while it is set, new
     * commands only accumulate in commandQueue.
     */
    private boolean commandActive = false;

    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    public PdWebViewController(WebView webView, PdWebViewControllerReadyHandler readyHandler) {
        this.webView = webView;
        this.readyHandler = readyHandler;
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        
        // HTC Android 2.3 workaround: setNavDump is only invoked before Honeycomb
        try {
            Method setNavDumpMethod = 
                    WebSettings.class.getMethod("setNavDump",new Class[] { boolean.class });
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                setNavDumpMethod.invoke(webSettings, true);
        } catch (NoSuchMethodException nsme) {
            Log.d(TAG,"We are on a modern version of Android, we will deprecate HTC 2.3 devices in 2.8");
        } catch (IllegalArgumentException e) {
            Log.d(TAG,"Doing the NavDump failed with bad arguments");
        } catch (IllegalAccessException e) {
            Log.d(TAG,"This should never happen: IllegalAccessException means this isn't Android anymore");
        } catch (InvocationTargetException e) {
            Log.d(TAG,"This should never happen: InvocationTargetException means this isn't Android anymore.");
        } 
        webSettings.setDatabaseEnabled(true);
        // getDir returns a private "database" directory in app storage, creating it if needed; web
        // databases and geolocation data both use it.
        String databasePath = webView.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(databasePath);
        webSettings.setGeolocationDatabasePath(databasePath);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // the page's script may read the app's files, such as node descriptions, and no other origin
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(true);
        }
        // Shows full-screen custom views in a black FrameLayout added to the WebView's parent,
        // hiding the WebView until the view is dismissed.
        WebChromeClient webChromeClient = new WebChromeClient() {
            FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            private CustomViewCallback mCustomViewCallback = null;
            private FrameLayout mCustomViewContainer = null;
            private ViewGroup viewGroup = null;
            public void onShowCustomView(View view,WebChromeClient.CustomViewCallback callback) {
                Log.d(TAG, "onShowCustomView");
                // A second show while one is active tears down the current view and tells the new
                // callback at once that its view is hidden, so at most one custom view is shown.
                if (mCustomViewContainer != null) {
                    onHideCustomView();
                    callback.onCustomViewHidden();
                    return;
                }
                ViewParent viewParent = webView.getParent();
                if (viewParent instanceof ViewGroup) {
                    viewGroup = (ViewGroup) viewParent;
                } else {
                    // No ViewGroup to host the custom view, fall back to the default handling
                    super.onShowCustomView(view, callback);
                    return;
                        }
                mCustomViewContainer = new FrameLayout(viewGroup.getContext());
                mCustomViewContainer.setLayoutParams(layoutParameters);
                mCustomViewContainer.setBackgroundResource(android.R.color.black);
                view.setLayoutParams(layoutParameters);
                mCustomViewContainer.addView(view);
                mCustomViewCallback = callback;
                mCustomViewContainer.setVisibility(View.VISIBLE);
                viewGroup.addView(mCustomViewContainer);
                // The WebView is hidden so the container takes its place, and bringToFront keeps
                // the container above its siblings.
                webView.setVisibility(View.GONE);
                mCustomViewContainer.bringToFront();
            }
            public void onHideCustomView() {
                Log.d(TAG,"onHideCustomView");
                if (mCustomViewContainer == null) {
                    super.onHideCustomView();
                    return;
                }
                
                viewGroup.removeView(mCustomViewContainer);
                // The callback is told after removal so the page can leave its full-screen state;
                // nulling the container lets the next show start fresh.
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewContainer = null;
                
                webView.setVisibility(View.VISIBLE);
            } 
            @Override
            public boolean onJsAlert(WebView view, String url,
                    String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG,
                        new StringBuilder()
                                .append(cm.sourceId())
                                .append(":")
                                .append(cm.lineNumber())
                                .append(": ")
                                .append(cm.message())
                                .toString());
                // Returning true marks the message as handled, so each one is logged only here, as
                // source:line: message.
                return true;
            }
        };
        PdWebViewController controller = this;
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG,"onPageFinished "+url);
                // Only the bundled page counts as ready; finishing any other URL does not fire the
                // handler.
                if (url.equals("file:///android_asset/www/plaincode-node-webview.html"))
                    controller.readyHandler.isReady(controller);
            }
            @Override
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load; no error is ever allowed through.
                handler.cancel();
            }
        };
        
        // Exposed to the page as plaindataCallback; its methods run on the WebView's bridge thread
        // rather than the main thread, which is why each one posts its work.
        class PlaindataCallback {
            @JavascriptInterface
            public void executedJS(String value) {
                try {
                // Parsing happens on the bridge thread; if the text is malformed, the call repeats
                // with "[]" so the queue is still released.
                final JSONArray framedValue = new JSONArray(value);
                // drop the call stack here and process command queue afresh from the main UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                   public void run() {
                       // Release the queue before handling the results, regardless of their outcome
                       commandActive = false;
                       ensureProcessCommandQueue();
                       processResults(framedValue);
                   }
                });
                } catch (JSONException jsone) {
                    Log.e(TAG,"parse result error",jsone);
                    executedJS("[]");
                }
            }
            @JavascriptInterface
            public void update(String info) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        processInfo(info);
                    }
                });
            }
            @JavascriptInterface 
            public void onChange(
                    String accessorId, 
                    String listenerId, 
                    String method,
                    String[] paths, 
                    Object[] values) {
                // Lookups run on the bridge thread; an unknown accessor or listener, such as one
                // already removed, silently drops the change.
                PdAccessor accessor = accessorById.get(accessorId);
                if (null == accessor) return;
                final PdAccessorChangeHandler changeHandler = accessor.changeListeners.get(listenerId);
                if (null == changeHandler) return;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        changeHandler.handleChanges(accessor, 
                                PdAccessor.Method.fromString(method), 
                                paths, values);
                    }
                });
            }
        }
        // The page and the batch script built by processCommandQueue both call back through this
        // name.
        webView.addJavascriptInterface(new PlaindataCallback(),"plaindataCallback");
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        webView.loadUrl("file:///android_asset/www/plaincode-node-webview.html");
        nodeControllerByName = new Hashtable<String,PdNodeController>();
        nodeControllerReadyHandlerByName = new Hashtable<String,PdNodeControllerReadyHandler>();
        accessorById = new Hashtable<String,PdAccessor>();
    }
    public WebView getWebView() { return webView; }
    /**
     * Registers whenReady under asName before asking the page to load, so the later "loaded"
     * report finds it. A null handler leaves any earlier one for that name in place. The script
     * goes straight to loadUrl, not through the command queue, so it is neither batched nor held
     * back by commandActive.
     */
    public void loadNodeController(
            String nodeDescriptionURL, 
            String asName, 
            PdNodeControllerReadyHandler whenReady) {
        if (null != whenReady) nodeControllerReadyHandlerByName.put(asName,whenReady);
        webView.loadUrl("javascript:loadNodeAs('"+escapeForSingleQuotes(nodeDescriptionURL)
                +"','"+escapeForSingleQuotes(asName)+"');");
    }
    /**
     * The controller leaves the map first and is stopped only if it was started; a pending ready
     * handler under its name is left untouched.
     */
    public void unloadNodeController(PdNodeController nodeController) {
        nodeControllerByName.remove(nodeController.getName());
        if (nodeController.getState() == PdNodeController.State.Started) nodeController.stop();
    }
    /**
     * The handler is removed before it is invoked, so it fires at most once even if the same name
     * is reported loaded again.
     */
    public void callNodeControllerReadyHandlerForName(
            String name, 
            PdNodeController nodeController ) {
        // Get the call back and remove it
        PdNodeControllerReadyHandler whenReady = nodeControllerReadyHandlerByName.get(name);
        if (null != whenReady) {
            nodeControllerReadyHandlerByName.remove(name);
            whenReady.isReady(this,nodeController);
        }
    }
    /**
     * Parses an update report from the page, where only the "loaded" key is acted on. Each name in
     * each entry gets a new controller built from its description, replaces any old controller in
     * the map, and then has its ready handler fired. A parse error stops the rest, but names
     * handled before it stay registered.
     */
    protected void processInfo(String theinfo) {
        try {
            JSONObject info = new JSONObject(theinfo);
            info.has("changed");
            if (info.has("loaded")) {
                JSONArray loaded = info.getJSONArray("loaded");
                int ni = loaded.length();
                for (int i = 0; i < ni; i++) {
                    // Each entry maps node names to their descriptions
                    JSONObject theLoaded = loaded.getJSONObject(i);
                    Iterator<String> keys = theLoaded.keys();
                    while(keys.hasNext()) {
                      String name = keys.next();
                      PdNodeController nodeController = 
                              new PdNodeController(name,
                                      theLoaded.getJSONObject(name),
                                      this);
                      nodeControllerByName.put(name,nodeController);
                      callNodeControllerReadyHandlerForName(name,nodeController);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG,"parse error",e);
        }
    }
    /**
     * The symbol is inserted as a raw script expression. The new accessor is stored on window
     * under its instance id, yet its own symbol stays the given expression, which later scripts
     * such as removeAccessor use; for example, "model" gives
     * window.<id>=plaindata.addAccessor(model).
     */
    public PdAccessor addAccessor(String symbol) {
        PdAccessor result = new PdAccessor(this);
        result.symbol = symbol;
        StringBuilder script = new StringBuilder();
        script.append("window.").append(result.instanceId)
            .append("=plaindata.addAccessor(").append(symbol).append(")");
        executeJS(script.toString(),null);
        accessorById.put(result.getInstanceId(),result);
        return result;
    }
    /**
     * String.valueOf must yield JSON text, which is escaped to survive inside the literal. For
     * example, {"a":"it's"} becomes JSON.parse('{"a":"it\'s"}'), and null becomes
     * JSON.parse('null').
     */
    public PdAccessor addAccessor(Object initialState) {
        PdAccessor result = new PdAccessor(this);
        result.symbol = "window."+result.instanceId;
        StringBuilder script = new StringBuilder();
        script.append(result.symbol)
        .append("=plaindata.createAccessor(JSON.parse('")
        .append(escapeForSingleQuotes(String.valueOf(initialState)))
        .append("'),true)");
        executeJS(script.toString(),null);
        accessorById.put(result.getInstanceId(),result);
        return result;
    }

    /**
     * The path is appended directly after the parent symbol with no separator added, so any
     * separator must be part of path, and null adds nothing. For example, parent window.A with
     * path ",'x'" yields plaindata.addAccessor(window.A,'x').
     */
    public PdAccessor addAccessor(PdAccessor accessor, String path) {
       PdAccessor result = new PdAccessor(this);
       result.symbol = "window."+result.instanceId;
       StringBuilder script = new StringBuilder();
       script.append(result.symbol)
           .append("=plaindata.addAccessor(")
           .append(accessor.symbol)
           .append((path == null)? "" : path).append(")");
       executeJS(script.toString(),null);
       accessorById.put(result.getInstanceId(),result);
       return result;
    }
    
    /**
     * The map entry goes at once, so onChange reports for this accessor are dropped even before
     * the queued removal script runs.
     */
    public void removeAccessor(PdAccessor accessor) {
        StringBuilder script = new StringBuilder();
        script.append("plaindata.removeAccessor(")
                .append(accessor.symbol)
                .append(")");
        executeJS(script.toString(),null);
        accessorById.remove(accessor.getInstanceId());
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeForSingleQuotes(String value) {
        // Backslashes are doubled first so the escapes added for quotes are not doubled again:
        // a'b\c becomes a\'b\\c, and null becomes the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    // Sends all queued commands to the WebView in a single batch
    protected synchronized void processCommandQueue() {
        if (commandActive || commandQueue.size() == 0)
            return;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("javascript:try{plaindataCallback.executedJS(JSON.stringify([");
        for (int i = 0; i < commandQueue.size(); i++) {
            if (i > 0) stringBuilder.append(",");
            PdWebViewController.CommandQueueEntry entry = commandQueue.elementAt(i);
            // With no callback waiting, only the command's side effects matter; the length it
            // produces is never used as a result.
            if (entry.commandId < 0) {
                stringBuilder.append("[");
                stringBuilder.append(entry.js);
                stringBuilder.append("].length");
            } else {
                // The inner stringify frames the result in an array, so processResults can tell an
                // empty frame from a real value such as null.
                stringBuilder.append("{");
                stringBuilder.append(entry.commandId);
                stringBuilder.append(":JSON.stringify([");
                stringBuilder.append(entry.js);
                stringBuilder.append("])}");
            }
        }
        // Any throw still reports an empty result list, which clears commandActive so later
        // batches are not blocked; the error is then rethrown.
        stringBuilder.append("]))}catch(e){plaindataCallback.executedJS('[]');throw e}");
        webView.loadUrl(stringBuilder.toString());
        // The queue is cleared and commandActive is set under the same lock that executeJS takes,
        // so no command is added between sending and clearing.
        commandQueue.clear();
        commandActive = true;
    }

    private void ensureProcessCommandQueue() {
        if (!processCommandScheduled) {
            processCommandScheduled = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // The flag is cleared before processing, so commands queued during this run
                    // can schedule another pass.
                    processCommandScheduled = false;
                    processCommandQueue();
                }
            });
        }
    }
    
    // If its not on the main thread...put it on the main thread.
    public synchronized void executeJS(final String js, final  PdWebViewControllerExecutedJS whenReady) {
        // Called off the main thread, the call re-posts itself unchanged to the main looper, so
        // all queue changes happen on the main thread.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    executeJS(js,whenReady);
                 }
            });
            return;
        }

        // From here on this runs on the main UI thread
        PdWebViewController.CommandQueueEntry entry = new PdWebViewController.CommandQueueEntry();
        // Only commands with a callback consume an id and are registered; the rest stay at -1 and
        // are sent without a result frame.
        if (null != whenReady) {
            entry.commandId = commandId++;
            commandId2Callback.put(entry.commandId,whenReady);
        }
        entry.js = js;
        commandQueue.addElement(entry);
        ensureProcessCommandQueue();
    }

    /**
     * Matches each reported frame to its callback by id. With [1,{"0":"[42]"}], the number 1 makes
     * getJSONObject throw and is skipped, while key "0" removes callback 0 and passes it 42. An
     * empty frame removes the callback without calling it.
     */
    public void processResults(JSONArray framedValue) {
        for (int i = 0; i < framedValue.length(); i++) {
            try {
                JSONObject object = framedValue.getJSONObject(i);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    int commandId = Integer.parseInt(key);
                    if (commandId < 0) continue; // can't really get here, but just in case
                    PdWebViewControllerExecutedJS callback = commandId2Callback.remove(commandId);
                    if (null != callback) {
                        JSONArray framedResult = new JSONArray(object.getString(key));
                        if (framedResult.length() > 0) {
                            Object result = framedResult.get(0);
                            callback.executedJS(result);
                        }
                    }
                }
            } catch (JSONException e) { /* entries without a callback are not objects and are skipped */ }
        }
    }

    /**
     * One queued script with the id its result is reported under; processCommandQueue reads both
     * fields.
     */
    protected class CommandQueueEntry {
        int commandId = -1; // no callback by default
        String js;
    }
 }
