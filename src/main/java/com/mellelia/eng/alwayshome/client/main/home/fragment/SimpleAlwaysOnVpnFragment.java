/*
 * Runs a gated start-up flow: a VPN limited to this app is started through HomingSdk, the user's
 * login and subscription are checked through ApiClient, and only a granted check shows a WebView
 * on TARGET_URL with a navigation bar. Control passes step1 → step2 (from the SDK success
 * callback, or directly if a tunnel is already up) → step3 → step4. The consent, login and
 * purchase screens rejoin the flow through onActivityResult. Boolean fields gate each step, and
 * once webViewLaunched is set, VPN drops lead to reconnects without leaving the page. A 5-second
 * monitor thread, the resume checks and the SDK close callback each restart the tunnel, and helper
 * methods clear cookies, storage or the whole WebView when the account changes.
 */
package com.mellelia.eng.alwayshome.client.main.home.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.api.ApiClient;
import com.mellelia.eng.alwayshome.client.main.EnhancedMainActivity;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.SubscriptionActivity;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.sdk.HomingSdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * All flow state lives in instance fields of this fragment. A new instance after a configuration
 * change therefore depends on onSaveInstanceState and onViewStateRestored to carry vpnStarted,
 * webViewLaunched and subscriptionChecked across. HomingSdk, UserManager and the preference files
 * hold the only state outside the instance.
 */
public class SimpleAlwaysOnVpnFragment extends Fragment {
    private static final String TAG = "SimpleAlwaysOnVpn";
    /**
     * The single start page. Step 4 and the Home button load it, recreateWebViewForNewUser uses it
     * as the base of its cache-busting URL, and testNetworkPerformance uses it as the host for its
     * timing probe.
     */
    private static final String TARGET_URL = "https://livegood.com";
    /**
     * Request code for the VpnService consent dialog. Login and purchase use the literal codes
     * 2001 and 2002 in onActivityResult, so any new request code must avoid all three values.
     */
    private static final int VPN_PERMISSION_REQUEST_CODE = 1001;

    private TextView statusText;
    private WebView webView;
    private View splashScreen;
    /**
     * This container, not the WebView itself, is what step 4 and the restore branch of
     * onCreateView make visible. The WebView inside it is never hidden directly.
     */
    private View webviewContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar webProgressBar;
    private TextView urlIndicator;

    // Navigation controls
    private View navigationControls;
    private View navBack;
    private View navForward;
    private View navHome;
    private View navRefresh;
    private View navMenu;

    // Swipe gesture detection
    private GestureDetector gestureDetector;
    /**
     * Both thresholds are raw values, pixels and pixels per second, not dp. A fling must travel
     * more than 100 px horizontally and move faster than 100 px/s, whatever the screen density.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment. The WebView callbacks, the nav-bar updates and the onVpnClose retry
     * use it, and onDestroy cancels its messages and sets it to null. Other delays in the class
     * use fresh Handler objects that this cleanup does not reach.
     */
    private Handler handler = new Handler();
    /**
     * The fragment's own belief about the tunnel. Step 2 and the sync branches set it. onVpnClose,
     * the monitor, the resume checks and the payment recheck clear it before they restart. The
     * 2-second retry in onVpnClose only fires while it is still false.
     */
    private boolean vpnStarted = false;
    private boolean subscriptionChecked = false;
    /**
     * Set right after step 4 issues loadUrl. From then on step 1 and step 2 return early,
     * updateStatus hides the status text, and the IP result is only logged. In the shown code,
     * only clearWebViewSession sets it back to false.
     */
    private boolean webViewLaunched = false;
    /**
     * Not written by onSaveInstanceState. It is only read in step 2 after the restoring and
     * launched checks, so a step 2 run that returns early starts no monitor.
     */
    private boolean vpnMonitoringStarted = false; // Track if VPN monitoring has been started
    /**
     * Set just before the consent dialog launches, and cleared on grant, on denial or when the
     * launch throws. While it is set, requestVpnPermission ignores further calls.
     */
    private boolean permissionRequestInProgress = false;
    /**
     * On a granted consent result, onActivityResult reads this to choose between a bare reconnect
     * and a full rerun of step 1.
     */
    private boolean shouldReconnectAfterPermission = false; // Track if we need to reconnect after regaining permission
    /**
     * Built in onCreateView before step 1 runs. Step 3 reads its logged-in state, and the clearing
     * helpers wipe it.
     */
    private SessionManager sessionManager;

    /**
     * Caps automatic retries of non-silent subscription errors that carry no login action. The
     * counter below is shared by every check on this fragment instance.
     */
    private static final int MAX_SUBSCRIPTION_RETRIES = 2;
    private int subscriptionRetryCount = 0;

    // Configuration change tracking
    private boolean isRestoringState = false;
    
    /**
     * Inflates the layout and wires all controls first, then keeps the WebView container hidden
     * behind the splash until step 4. HomingSdk.init runs on every view creation, including after
     * a configuration change, before step 1 can reach the SDK. A null savedInstanceState starts
     * the four-step flow. Otherwise nothing is started here, and the saved flags are read later in
     * onViewStateRestored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "=== STARTING SIMPLE 4-STEP PROCESS (WITH SUBSCRIPTION) ===");
        
        View view = inflater.inflate(R.layout.fragment_always_on_vpn, container, false);
        
        statusText = view.findViewById(R.id.vpn_status_text);
        webView = view.findViewById(R.id.web_view);
        splashScreen = view.findViewById(R.id.splash_screen);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        webProgressBar = view.findViewById(R.id.web_progress_bar);
        webviewContainer = view.findViewById(R.id.webview_container);
        navigationControls = view.findViewById(R.id.navigation_controls);
        navBack = view.findViewById(R.id.nav_back);
        navForward = view.findViewById(R.id.nav_forward);
        navHome = view.findViewById(R.id.nav_home);
        navRefresh = view.findViewById(R.id.nav_refresh);
        navMenu = view.findViewById(R.id.nav_menu);
        
        Log.d(TAG, "🧭 Navigation controls initialized - webviewContainer: " + 
              (webviewContainer != null ? "found" : "NULL") + ", " +
              "navigationControls: " + (navigationControls != null ? "found" : "NULL") + ", " +
              "navMenu: " + (navMenu != null ? "found" : "NULL") + ", " +
              "navBack: " + (navBack != null ? "found" : "NULL"));
        
        // Must exist before step 1 runs, because the flow can reach step 3, which asks it whether
        // the user is logged in.
        sessionManager = new SessionManager(getContext());
        
        // These setup calls dereference webView and the views found above without null checks, so
        // the layout must contain web_view. setupNavigationControls is called again later by
        // restoreNavigationFunctionality, which replaces the click listeners and hides the bar
        // again.
        setupWebView();
        setupSwipeRefresh();
        setupGestureDetection();
        setupBackKeyHandling(view);
        setupNavigationControls();
        
        // Start with WebView hidden, showing splash
        webviewContainer.setVisibility(View.GONE);
        splashScreen.setVisibility(View.VISIBLE);
        
        // Initialised before step 1 may call setVPNListenerCall and startVPN. It runs on every
        // onCreateView.
        HomingSdk.init(getContext());
        
        // Check if this is a configuration change vs fresh start
        if (savedInstanceState == null) {
            // Fresh start - begin VPN setup
            step1_AutoLoginAndStartVpn();
            Log.d(TAG, "🚀 Fresh start - beginning VPN setup");
        } else {
            // Configuration change - don't restart VPN
            Log.d(TAG, "♻️ Configuration change detected - skipping VPN restart");
            
            // Restore UI state if WebView was already launched
            if (webViewLaunched && webView != null) {
                // onViewStateRestored runs after onCreateView. At this point webViewLaunched still
                // holds the value this instance already had, not the saved copy.
                if (splashScreen != null) splashScreen.setVisibility(View.GONE);
                if (webviewContainer != null) {
                    webviewContainer.setVisibility(View.VISIBLE);
                    showNavigationControls();
                }
            }
        }
        
        // VPN always-on monitoring will be started after VPN success
        
        Log.d(TAG, "🚀 Fragment onCreateView completed");
        
        return view;
    }

    /**
     * Entry point of the flow. It is also re-entered after consent is granted and from the
     * tap-to-retry on denial. Without consent it asks for consent and returns, and
     * onActivityResult brings control back here. With consent, the preference writes run on a
     * worker thread and the SDK calls go back to the UI thread. If a tunnel is already detected,
     * startVPN is skipped and step 2 runs at once. Otherwise step 2 waits for the SDK's
     * onStartVpnSuccess.
     */
    private void step1_AutoLoginAndStartVpn() {
        Log.d(TAG, "STEP 1: Auto login and start VPN");
        
        // Prevent VPN restart during configuration changes
        if (webViewLaunched) {
            Log.w(TAG, "🚫 VPN RESTART PREVENTION: WebView already running - BLOCKING VPN restart in step1_AutoLoginAndStartVpn");
            return;
        }
        
        Log.d(TAG, "✅ VPN RESTART ALLOWED: WebView not launched, proceeding with VPN start");
        
        updateStatus("Starting...");
        
        // Check VPN permission first
        if (!isVpnPermissionGranted()) {
            updateStatus("VPN permission required\nTap to grant");
            Log.e(TAG, "VPN permission not granted - requesting permission");
            requestVpnPermission();
            return;
        }
        
        updateStatus("Connecting...");
        
        // Setup VPN listener and start VPN
        Log.d(TAG, "Starting VPN setup");
        
        // Background the VPN setup to avoid blocking UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Configure app-only VPN
                    configureAppOnlyVpn();
                    
                    // Run VPN operations back on UI thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Registered before startVPN, so that the success, failure and
                                // close callbacks for this start reach this fragment.
                                setupVpnListener();
                                
                                // Only start VPN if not already connected
                                if (!isVpnActuallyConnected()) {
                                    Log.d(TAG, "🔄 VPN NOT CONNECTED - Starting VPN service");
                                    HomingSdk.startVPN();
                                    Log.d(TAG, "VPN start requested");
                                } else {
                                    Log.d(TAG, "✅ VPN ALREADY CONNECTED - Skipping start, proceeding to step 2");
                                    // VPN is already connected, proceed directly to step 2
                                    vpnStarted = true;
                                    step2_VpnSuccessful();
                                }
                                
                                // VPN always-on monitoring will be started after successful VPN setup
                                
                            } catch (Exception e) {
                                Log.e(TAG, "Error starting VPN: " + e.getMessage());
                                updateStatus("ERROR: Failed to start VPN");
                            }
                        }
                    });
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error in VPN setup: " + e.getMessage());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateStatus("ERROR: Setup failed");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reached from onStartVpnSuccess, or directly from step 1. It always updates the status, sets
     * vpnStarted and records the start time. It then stops while state is being restored or once
     * the WebView is up, so a success callback after a reconnect only refreshes those three.
     * Otherwise it schedules step 3 after 300 ms unless access was already confirmed, starts the
     * monitor on the first full pass, and looks up the public IP.
     */
    private void step2_VpnSuccessful() {
        Log.d(TAG, "STEP 2: VPN started successfully - Network layer ready");
        updateStatus("VPN Connected ✓");
        vpnStarted = true;
        
        // Store VPN connection start time
        SharedPreferences prefs = getActivity().getSharedPreferences("VpnConnectionStatus", Context.MODE_PRIVATE);
        prefs.edit().putLong("vpn_start_time", System.currentTimeMillis()).apply();
        
        // Skip subscription rechecking during configuration changes
        
        if (isRestoringState) {
            Log.w(TAG, "♻️ CONFIGURATION CHANGE: Skipping subscription check during state restoration");
            return;
        }
        
        if (webViewLaunched) {
            Log.w(TAG, "🚫 VPN RESTART PREVENTION: WebView already launched - BLOCKING subscription recheck in step2_VpnSuccessful");
            return; // Exit early - don't restart anything if WebView is running
        }
        
        Log.d(TAG, "✅ SUBSCRIPTION CHECK ALLOWED: WebView not launched, proceeding with subscription check");
        
        // Continue to subscription check (only if WebView not already launched)
        if (!subscriptionChecked) {
            // new Handler() binds to the calling thread's looper, so this post requires step 2 to
            // run on a thread with a looper. Step 3 then runs on that looper 300 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    step3_CheckSubscription();
                }
            }, 300);
        }
        
        // Start VPN monitoring once
        if (!vpnMonitoringStarted) {
            // The flag is set right after the thread starts. Later VPN successes that get this far
            // start no second polling loop.
            startVpnAlwaysOnMonitoring();
            vpnMonitoringStarted = true;
        }
        
        // Always get current IP address asynchronously (every VPN start/restart)
        getCurrentIPAddressAsync();
    }


    /**
     * Re-entered from the retry timer, from successful login and purchase results, from
     * tap-to-retry and from the payment recheck. Without a login it opens the login screen under
     * code 2001 and stops here. onActivityResult calls back into this step once the login
     * succeeds.
     */
    private void step3_CheckSubscription() {
        Log.d(TAG, "STEP 3: Checking LiveGood account and subscription");
        updateStatus("Verifying access...");
        
        // First check if user is logged in to LiveGood
        if (!sessionManager.isLoggedIn()) {
            Log.d(TAG, "❌ User not logged in to LiveGood - launching login");
            updateStatus("Login required");
            launchSubscriptionLogin();
            return;
        }
        
        Log.d(TAG, "✅ User logged in to LiveGood - checking subscription");
        updateStatus("Checking subscription...");
        
        // Check subscription status
        checkSubscriptionStatusAsync();
    }
    
    /**
     * Started from the fragment, so the result arrives in this fragment's onActivityResult under
     * 2001. If the launch throws, only an error status is shown and no retry target is armed.
     */
    private void launchSubscriptionLogin() {
        try {
            Log.d(TAG, "🔑 Launching LiveGood subscription login page");
            
            Intent loginIntent = new Intent(getContext(), LoginActivity.class);
            startActivityForResult(loginIntent, 2001);
            
            Log.d(TAG, "✅ Login activity launched");
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to launch subscription login: " + e.getMessage());
            updateStatus("Error: Could not open login page");
            e.printStackTrace();
        }
    }
    
    /**
     * The non-silent form used by step 3. Access opens the WebView, no access opens the purchase
     * screen, and plain errors are retried.
     */
    private void checkSubscriptionStatusAsync() {
        checkSubscriptionStatusAsync(false);
    }
    
    /**
     * Silent mode serves the post-payment recheck while the page is already open. It only records
     * a positive result and ignores denials and plain errors. Each callback hops to the UI thread
     * through getActivity() before it touches state, whatever thread ApiClient calls back on. The
     * two login actions below apply in both modes.
     */
    private void checkSubscriptionStatusAsync(boolean silent) {
        try {
            ApiClient apiClient = new ApiClient(getContext());
            apiClient.checkUserSubscription(new ApiClient.ApiCallback<ApiClient.SubscriptionAccessResponse>() {
                @Override
                public void onSuccess(ApiClient.SubscriptionAccessResponse response) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Access granted sets subscriptionChecked in both modes. Only the
                            // non-silent path goes on to step 4, so a silent success never reloads
                            // the page.
                            if (response.isHasAccess()) {
                                Log.d(TAG, "✅ LiveGood subscription ACTIVE - access granted");
                                if (!silent) {
                                    updateStatus("Access granted ✓");
                                    subscriptionChecked = true;
                                    step4_LaunchWebView();
                                } else {
                                    Log.d(TAG, "🔇 Silent check - subscription valid, WebView already launched");
                                    subscriptionChecked = true;
                                }
                            } else {
                                Log.d(TAG, "❌ No valid LiveGood subscription - launching payment page");
                                if (!silent) {
                                    updateStatus("Subscription required");
                                    launchSubscriptionPurchase();
                                } else {
                                    Log.d(TAG, "🔇 Silent check - subscription invalid, staying on current page");
                                    // Don't redirect during silent payment recheck
                                }
                            }
                        }
                    });
                }
                
                @Override
                public void onError(String error) {
                    // The one-argument error carries no code or action, so it always takes the
                    // retry branch below, or is ignored in silent mode.
                    onError(error, null, null);
                }
                
                @Override
                public void onError(String error, String code, String action) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "Subscription check failed: " + error + " (code: " + code + ", action: " + action + ")");
                            
                            // Handle different error codes and actions
                            if ("SHOW_LOGIN".equals(action) || "REFRESH_OR_LOGIN".equals(action)) {
                                updateStatus("Login required");
                                launchSubscriptionLogin();
                            } else {
                                // For other errors or no action specified, try retry logic (but not in silent mode)
                                if (!silent) {
                                    // The counter is incremented before the comparison. With
                                    // MAX_SUBSCRIPTION_RETRIES = 2, the first failure shows 1/2
                                    // and retries, the second shows 2/2 and retries, and the third
                                    // gives 3 > 2 and opens the purchase screen. That makes three
                                    // checks at most before payment is offered.
                                    subscriptionRetryCount++;
                                    
                                    if (subscriptionRetryCount <= MAX_SUBSCRIPTION_RETRIES) {
                                        updateStatus("Retrying... (" + subscriptionRetryCount + "/" + MAX_SUBSCRIPTION_RETRIES + ")");
                                        
                                        // The retry goes through step 3 rather than straight to
                                        // the API, so the logged-in check is repeated first. A
                                        // session cleared in the meantime leads to login instead.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d(TAG, "🔄 Auto-retrying subscription check (" + subscriptionRetryCount + "/" + MAX_SUBSCRIPTION_RETRIES + ")...");
                                                step3_CheckSubscription(); // Retry the same step
                                            }
                                        }, 1000);
                                        
                                    } else {
                                        Log.w(TAG, "Max subscription check retries reached - directing to payment");
                                        updateStatus("Connection issues - showing payment");
                                        launchSubscriptionPurchase();
                                    }
                                } else {
                                    Log.d(TAG, "🔇 Silent check failed - ignoring error, staying on current page");
                                    // Don't do anything during silent checks
                                }
                            }
                        }
                    });
                }
            });
            
        } catch (Exception e) {
            Log.e(TAG, "Error checking subscription: " + e.getMessage());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatus("Error checking subscription");
                }
            });
        }
    }
    
    /**
     * The result returns under 2002. On success, onActivityResult rechecks through step 3. On
     * cancel, it arms a one-time tap-to-retry on the status text.
     */
    private void launchSubscriptionPurchase() {
        try {
            Log.d(TAG, "🛒 Launching LiveGood subscription purchase page");
            
            Intent subscriptionIntent = new Intent(getContext(), SubscriptionActivity.class);
            startActivityForResult(subscriptionIntent, 2002);
            
            Log.d(TAG, "✅ Subscription purchase activity launched");
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to launch subscription purchase: " + e.getMessage());
            updateStatus("Error: Could not open payment page");
            e.printStackTrace();
        }
    }

    /**
     * Only reached from a granted, non-silent subscription check. runOnUiThread runs the block at
     * once when already on the UI thread, and posts it otherwise. webViewLaunched is set only if
     * the WebView exists, and it is set as soon as loadUrl is issued, not when the page finishes
     * loading.
     */
    private void step4_LaunchWebView() {
        Log.d(TAG, "STEP 4: Launching WebView - Application layer starting");
        updateStatus("Loading website...");
        
        // Run UI updates on main thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hide splash screen and show WebView container
                if (splashScreen != null) {
                    splashScreen.setVisibility(View.GONE);
                    Log.d(TAG, "✅ Splash screen hidden");
                }
                
                // The container and the navigation bar are shown only when the swipe layout was
                // found in the inflated view. The splash is hidden either way.
                if (swipeRefreshLayout != null) {
                    webviewContainer.setVisibility(View.VISIBLE);
                    Log.d(TAG, "✅ WebView container shown");
                    showNavigationControls();
                }
                
                // Load target URL in WebView
                Log.d(TAG, "🔍 Account switching monitor will handle cache clearing on demand");
                if (webView != null) {
                    webView.loadUrl(TARGET_URL);
                    webViewLaunched = true; // Mark WebView as launched
                    Log.d(TAG, "✅ WebView loading: " + TARGET_URL);
                }
                
                Log.d(TAG, "=== WebView LAUNCHED - Now independent of VPN status ===");
            }
        });
    }
    
    /**
     * Writes the preferences for allow-list mode: the switch set to true, the allow list set to
     * this package name followed by a comma (com.example.app becomes "com.example.app,"), and an
     * empty disallow list. It runs on step 1's worker thread before startVPN. If it throws, the
     * error is only logged and step 1 still starts the VPN with whatever was stored before.
     */
    private void configureAppOnlyVpn() {
        try {
            PreferencesUtils.putBoolean(getContext(), R.string.app_is_allow, true);
            String ourPackage = getContext().getPackageName();
            PreferencesUtils.putString(getContext(), R.string.app_allow_list, ourPackage + ",");
            PreferencesUtils.putString(getContext(), R.string.app_disallow_list, "");
            
            Log.d(TAG, "Configured VPN for app-only mode: " + ourPackage);
        } catch (Exception e) {
            Log.e(TAG, "Error configuring app-only VPN: " + e.getMessage());
        }
    }
    
    /**
     * Replaces any listener already set on HomingSdk, and onDestroy sets it back to null. Success
     * moves the flow to step 2. A failure only shows the SDK's message, and nothing in this
     * callback starts the VPN again.
     */
    private void setupVpnListener() {
        HomingSdk.setVPNListenerCall(new HomingSdk.OnVPNListenerCall() {
            @Override
            public void onStartVpnPrepareComplete() {
                Log.d(TAG, "VPN prepare complete");
                updateStatus("VPN preparing...");
            }
            
            @Override
            public void onStartVpn() {
                Log.d(TAG, "VPN starting...");
                updateStatus("VPN starting...");
            }
            
            @Override
            public void onStartVpnSuccess() {
                Log.d(TAG, "✅ VPN SUCCESS - proceeding to step 2");
                step2_VpnSuccessful();
            }
            
            @Override
            public void onStartVpnFail(int code, String msg) {
                Log.e(TAG, "❌ VPN FAILED: " + code + " - " + msg);
                updateStatus("ERROR: VPN Failed - " + msg);
            }
            
            // The flag is cleared first, so the retry posted below calls startVPN only if no
            // success callback has set vpnStarted again within the 2 seconds. The retry goes
            // through the shared handler and is skipped once the fragment is detached.
            @Override
            public void onVpnClose() {
                Log.d(TAG, "Network Layer: VPN disconnected - will auto-retry");
                vpnStarted = false;
                
                // Don't update UI if WebView is already launched
                // WebView should be independent of VPN connection state
                if (!webViewLaunched) {
                    updateStatus("VPN disconnected - retrying...");
                }
                
                // Auto-retry VPN connection after 2 seconds
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!vpnStarted && getActivity() != null) {
                            Log.d(TAG, "🔄 Auto-retrying VPN connection after disconnect");
                            try {
                                HomingSdk.startVPN();
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to restart VPN: " + e.getMessage());
                                updateStatus("VPN restart failed - tap to retry");
                            }
                        }
                    }
                }, 2000);
            }
            
            // Started through the host activity rather than the fragment. The result therefore
            // goes to the activity's onActivityResult under the SDK's own request code, not to
            // this fragment's handler.
            @Override
            public void onStartActivityForResult(Intent intent, int requestCode) {
                if (getActivity() != null) {
                    getActivity().startActivityForResult(intent, requestCode);
                }
            }
        });
    }
    
    /**
     * Applies page settings and the two clients. It reads only webView, webProgressBar and the
     * handler, which is why recreateWebViewForNewUser can reuse it for a fresh instance.
     * JavaScript, DOM storage and database storage are turned on, and file and content access are
     * allowed.
     */
    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT); // Default caching
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // In compatibility mode the platform decides, per resource type, whether an insecure
        // subresource may load inside an https page.
        webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        
        // Web Chrome Client to handle page load progress
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                
                // Update progress bar
                if (webProgressBar != null) {
                    webProgressBar.setProgress(newProgress);
                    if (newProgress < 100) {
                        webProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        // Hide progress bar after a brief delay when complete
                        webProgressBar.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webProgressBar.setVisibility(View.GONE);
                            }
                        }, 200);
                    }
                }
            }
            
        });
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // The button refresh is posted through the handler instead of run inline, so the
                // history state is read in a later message after this callback returns.
                // updateNavigationButtons still does nothing while the bar is hidden.
                super.doUpdateVisitedHistory(view, url, isReload);
                Log.d(TAG, "📚 WebView history updated - URL: " + url + ", isReload: " + isReload);
                
                // Update navigation buttons when WebView's history changes
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNavigationButtons();
                        Log.d(TAG, "📚 Navigation buttons updated after history change");
                    }
                });
            }

            // Hand payment app schemes the WebView cannot load to an external app
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only ERROR_UNSUPPORTED_SCHEME failures whose URL starts with one of the listed
                // schemes are sent as an ACTION_VIEW intent in a new task. Every other error gets
                // only the default handling from super. If no activity accepts the intent, the
                // exception is caught and a short toast is shown.
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (errorCode == ERROR_UNSUPPORTED_SCHEME && failingUrl != null &&
                    (failingUrl.startsWith("uppay://") ||
                     failingUrl.startsWith("upwrp://") ||
                     failingUrl.startsWith("upclientv3://") ||
                     failingUrl.startsWith("uppaywallet://") ||
                     failingUrl.startsWith("alipay://") ||
                     failingUrl.startsWith("alipays://") ||
                     failingUrl.startsWith("weixin://") ||
                     failingUrl.startsWith("wechat://") ||
                     failingUrl.startsWith("yunshanfu://"))) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(failingUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "无法打开支付应用，请确保已安装相应应用", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            
            // This overload also fires for subresource errors. It converts the request and error
            // into the legacy arguments and delegates, so both overloads share one scheme check,
            // and the super call happens only inside the legacy overload.
            @Override
            public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
                // newer API
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

        });
    }
    
    private boolean shouldOpenInBrowser(String url) {
        if (url == null) return false;
        
        // Don't intercept LiveGood URLs - keep them in WebView
        if (url.contains("livegood.com") || url.contains("companion-portal.example")) {
            return false; // Keep LiveGood URLs in WebView
        }
        
        // List of external domains that should open in browser instead of WebView
        String[] externalDomains = {
            // Shipping/Tracking services
            "webtrack.dhlglobalmail.com",
            "track.aftership.com",
            "tracking.fedex.com", 
            "tools.usps.com",
            "track.shipstation.com",
            "tracking.ups.com",
            "trackingmore.com",
            "parcelsapp.com",
            "17track.net",
            "packagetrackr.com",
            
            // Common order/printer sites that might be external
            "printer.livegood.com", // Might be external printer service
            "print.livegood.com",   // Might be external printer service  
            "orders.livegood.com",  // Customer order management
            "support.livegood.com", // Customer support portal
            "help.livegood.com",    // Help documentation
            
            // Social media and popular external sites
            "facebook.com",
            "instagram.com", 
            "twitter.com",
            "youtube.com",
            "tiktok.com",
            "linkedin.com",
            "pinterest.com",
            "google.com",
            "gmail.com",
            "maps.google.com",
            
            // E-commerce and payment gateways (popular ones)
            "amazon.com",
            "ebay.com", 
            "paypal.com",
            "stripe.com",
            "square.com",
            "shopify.com",
            "woocommerce.com",
            
            // Email marketing and services
            "mailchimp.com",
            "constantcontact.com",
            "aweber.com",
            "getresponse.com",
            
            // Video/Communication
            "zoom.us",
            "teams.microsoft.com",
            "meet.google.com",
            "gotomeeting.com",
            "webex.com"
        };
        
        // The URL is lowercased again for each entry. The first entry that appears in it decides
        // the result and is logged.
        for (String domain : externalDomains) {
            if (url.toLowerCase().contains(domain.toLowerCase())) {
                Log.d(TAG, "🌐 URL matches external domain '" + domain + "': " + url);
                return true;
            }
        }
        
        // Check for common tracking/order patterns
        if (url.matches(".*track.*") ||
            url.matches(".*shipping.*") ||
            url.matches(".*order.*details.*") ||
            url.matches(".*print.*order.*") ||
            url.matches(".*invoice.*") ||
            url.matches(".*receipt.*")) {
            
            Log.d(TAG, "🌐 URL matches tracking/order pattern: " + url);
            return true;
        }
        
        return false;
    }
    
    // JavaScript interface methods for debugging
    public class WebViewJavaScriptInterface {
        /**
         * These methods are called from page JavaScript under the name AndroidConsole once
         * restoreNavigationFunctionality registers an instance. The WebView invokes them on its
         * own background thread, not the UI thread, which is why onAccountEvent posts its work.
         */
        @JavascriptInterface
        public void log(String message) {
            Log.d(TAG, "🌐 WebView Console: " + message);
        }
        
        @JavascriptInterface
        public void paymentClick(String elementInfo) {
            Log.w(TAG, "🏦 PAYMENT CLICK DETECTED: " + elementInfo);
        }
        
        @JavascriptInterface
        public void urlChange(String newUrl) {
            Log.w(TAG, "🔄 URL CHANGE DETECTED: " + newUrl);
        }
        
        @JavascriptInterface
        public void onAccountEvent(String eventType, String details) {
            // Only LOGIN and LOGOUT act, and any other event type is only logged. Both clear the
            // app session, UserManager and the app-wide WebView stores, then reinject the monitor
            // one second later. The open page is not reloaded. getActivity() must be non-null at
            // the moment the page calls in.
            Log.w(TAG, "🚨 ACCOUNT EVENT DETECTED: " + eventType + " - " + details);
            
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("LOGOUT".equals(eventType) || "LOGIN".equals(eventType)) {
                        Log.d(TAG, "🔥 ACCOUNT SWITCHING DETECTED - Clearing cache immediately");
                        
                        // Clear session data
                        if (sessionManager != null) {
                            sessionManager.clearSession();
                        }
                        UserManager.clear();
                        
                        clearSystemLevelWebViewData();
                        
                        // Re-inject monitor after clearing
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Goes through the shared handler, so it is dropped if onDestroy
                                // has cleared the queue. The script is injected into whatever
                                // document is loaded when the second has passed.
                                injectAccountSwitchingMonitor();
                            }
                        }, 1000);
                    }
                }
            });
        }
    }
    
    /**
     * With refresh disabled, the layout no longer claims downward drags for its pull gesture, so
     * those drags reach the WebView.
     */
    private void setupSwipeRefresh() {
        if (swipeRefreshLayout != null) {
            // Disable pull-to-refresh - navigation should only happen via buttons
            swipeRefreshLayout.setEnabled(false);
        }
    }
    
    /**
     * The WebView touch listener feeds every event to this detector and returns false. Scrolling,
     * taps and zoom keep working, and a fling only adds history navigation on top.
     */
    private void setupGestureDetection() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Either event can be null when the detector did not see the start of the gesture.
                // Such flings are ignored.
                if (e1 == null || e2 == null) return false;
                
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                
                // Check if it's a horizontal swipe
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Example: a fling from x=200 to x=360 with 40 px of vertical drift at 900
                    // px/s is horizontal (160 > 40) and passes both thresholds. Since diffX is
                    // positive, it goes back if there is history. A 90 px fling fails the distance
                    // test and does nothing.
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            // Swipe right = go back
                            if (webView.canGoBack()) {
                                webView.goBack();
                                Toast.makeText(getContext(), "⬅️ Going back", Toast.LENGTH_SHORT).show();
                                Log.d(TAG, "📱 Swipe navigation: Back");
                                return true;
                            }
                        } else {
                            // Swipe left = go forward  
                            if (webView.canGoForward()) {
                                webView.goForward();
                                Toast.makeText(getContext(), "➡️ Going forward", Toast.LENGTH_SHORT).show();
                                Log.d(TAG, "📱 Swipe navigation: Forward");
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
        
        // Add gesture detection to WebView
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false; // Let WebView handle its own touch events
            }
        });
    }
    
    /**
     * The root view has to hold focus to receive key events, so it is made focusable in touch mode
     * and asked for focus. The listener acts on ACTION_UP of Back and consumes it only when the
     * WebView has history to go back to. Otherwise it returns false and the key continues to the
     * normal back handling.
     */
    private void setupBackKeyHandling(View rootView) {
        // Handle hardware back button
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                        Log.d(TAG, "📱 Hardware back button: Going back in WebView");
                        return true;
                    }
                }
                return false;
            }
        });
    }
    
    /**
     * Attaches click listeners to each of the five buttons that was found, then hides the bar.
     * restoreNavigationFunctionality calls it again, and a View holds one click listener, so
     * repeated calls replace the listeners rather than stack them. Because it ends by hiding the
     * bar, any caller that wants the bar visible must show it afterwards.
     */
    private void setupNavigationControls() {
        // Menu button
        if (navMenu != null) {
            navMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "📱 Navigation: Menu button clicked");
                    vibrateForFeedback();
                    
                    // Open the navigation drawer directly
                    if (getActivity() instanceof EnhancedMainActivity) {
                        EnhancedMainActivity activity = (EnhancedMainActivity) getActivity();
                        activity.openDrawer();
                        Log.d(TAG, "✅ Navigation: EnhancedMainActivity drawer opened");
                    } else if (getActivity() instanceof MainActivity) {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.openDrawer();
                        Log.d(TAG, "✅ Navigation: MainActivity drawer opened");
                    } else {
                        Log.w(TAG, "⚠️ Navigation: Unknown activity type: " + getActivity().getClass().getSimpleName());
                    }
                }
            });
        }
        
        // Back button
        if (navBack != null) {
            navBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "🔙 Navigation: Back button clicked - canGoBack: " + (webView != null ? webView.canGoBack() : "webView is null"));
                    if (webView != null) {
                        if (webView.canGoBack()) {
                            vibrateForFeedback();
                            webView.goBack();
                            Log.d(TAG, "🔙 Navigation: Going back in WebView");
                            
                            // Navigation buttons will be updated via doUpdateVisitedHistory callback
                        } else {
                            Log.d(TAG, "🔙 Navigation: Cannot go back - no history");
                        }
                        // Runs after every tap, including taps with no history, and again later
                        // through doUpdateVisitedHistory when navigation happens. The second read
                        // reflects the updated list.
                        updateNavigationButtons();
                    }
                }
            });
        }
        
        // Forward button  
        if (navForward != null) {
            navForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "🔜 Navigation: Forward button clicked - canGoForward: " + (webView != null ? webView.canGoForward() : "webView is null"));
                    if (webView != null) {
                        if (webView.canGoForward()) {
                            vibrateForFeedback();
                            webView.goForward();
                            Log.d(TAG, "🔜 Navigation: Going forward in WebView");
                            
                            // Navigation buttons will be updated via doUpdateVisitedHistory callback
                        } else {
                            Log.d(TAG, "🔜 Navigation: Cannot go forward - no forward history");
                        }
                        updateNavigationButtons();
                    }
                }
            });
        }
        
        // Home button
        if (navHome != null) {
            navHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        vibrateForFeedback();
                        // Loads the start page as a new history entry instead of rewinding. Back
                        // afterwards returns to the page the user was on before pressing Home.
                        webView.loadUrl(TARGET_URL);
                        Log.d(TAG, "🏠 Navigation: Home button clicked - loading " + TARGET_URL);
                    }
                }
            });
        }
        
        // Refresh button
        if (navRefresh != null) {
            navRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        vibrateForFeedback();
                        // reload repeats the current entry and leaves the back and forward lists
                        // as they are.
                        webView.reload();
                        Log.d(TAG, "🔄 Navigation: Refresh button clicked");
                    }
                }
            });
        }
        
        // Hide navigation controls initially
        if (navigationControls != null) {
            // The bar stays hidden until showNavigationControls runs, which happens from step 4,
            // from the restore branch of onCreateView and from restoreNavigationFunctionality.
            navigationControls.setVisibility(View.GONE);
        }
    }
    
    /**
     * Does nothing unless the bar is visible, so updates that fire while it is hidden are skipped.
     * Both buttons stay enabled and clickable in every state. Only tint and alpha show
     * availability, and the click handlers check canGoBack and canGoForward themselves. nav_back
     * and nav_forward must be ViewGroups, because they are cast here to find their label.
     */
    private void updateNavigationButtons() {
        if (webView != null && navigationControls != null && navigationControls.getVisibility() == View.VISIBLE) {
            // Get WebView's navigation state with more detailed logging
            boolean canGoBack = webView.canGoBack();
            boolean canGoForward = webView.canGoForward();
            String currentUrl = webView.getUrl();
            
            Log.d(TAG, "🔄 Updating navigation buttons - URL: " + currentUrl + ", canGoBack: " + canGoBack + ", canGoForward: " + canGoForward);
            
            // Back button
            if (navBack != null) {
                navBack.setEnabled(true);
                navBack.setClickable(true);
                // Alpha multiplies down the view tree. A disabled button draws its icon and label
                // at 0.5 × 0.3 = 0.15 opacity, while an enabled one draws at 1.0.
                navBack.setAlpha(canGoBack ? 1.0f : 0.5f);
                
                // Change icon and text color
                ImageView backIcon = navBack.findViewById(R.id.btn_back);
                TextView backText = null;
                for (int i = 0; i < ((ViewGroup) navBack).getChildCount(); i++) {
                    View child = ((ViewGroup) navBack).getChildAt(i);
                    if (child instanceof TextView) {
                        backText = (TextView) child;
                        break;
                    }
                }
                
                if (backIcon != null) {
                    if (canGoBack) {
                        // Enable state - use livegood_primary color
                        backIcon.setColorFilter(
                            getResources().getColor(R.color.livegood_primary), 
                            android.graphics.PorterDuff.Mode.SRC_IN
                        );
                        backIcon.setAlpha(1.0f);
                    } else {
                        // Disabled state - use nav_icon_tint with low alpha
                        backIcon.setColorFilter(
                            getResources().getColor(R.color.nav_icon_tint), 
                            android.graphics.PorterDuff.Mode.SRC_IN
                        );
                        backIcon.setAlpha(0.3f);
                    }
                }
                
                if (backText != null) {
                    if (canGoBack) {
                        backText.setTextColor(getResources().getColor(R.color.livegood_primary));
                        backText.setAlpha(1.0f);
                    } else {
                        backText.setTextColor(getResources().getColor(R.color.nav_text_color));
                        backText.setAlpha(0.3f);
                    }
                }
            }
            
            // Forward button
            if (navForward != null) {
                navForward.setEnabled(true);
                navForward.setClickable(true);
                navForward.setAlpha(canGoForward ? 1.0f : 0.5f);
                
                // Change icon and text color
                ImageView forwardIcon = navForward.findViewById(R.id.btn_forward);
                TextView forwardText = null;
                for (int i = 0; i < ((ViewGroup) navForward).getChildCount(); i++) {
                    View child = ((ViewGroup) navForward).getChildAt(i);
                    if (child instanceof TextView) {
                        forwardText = (TextView) child;
                        break;
                    }
                }
                
                if (forwardIcon != null) {
                    if (canGoForward) {
                        // Enable state - use livegood_primary color
                        forwardIcon.setColorFilter(
                            getResources().getColor(R.color.livegood_primary), 
                            android.graphics.PorterDuff.Mode.SRC_IN
                        );
                        forwardIcon.setAlpha(1.0f);
                    } else {
                        // Disabled state - use nav_icon_tint with low alpha
                        forwardIcon.setColorFilter(
                            getResources().getColor(R.color.nav_icon_tint), 
                            android.graphics.PorterDuff.Mode.SRC_IN
                        );
                        forwardIcon.setAlpha(0.3f);
                    }
                }
                
                if (forwardText != null) {
                    if (canGoForward) {
                        forwardText.setTextColor(getResources().getColor(R.color.livegood_primary));
                        forwardText.setAlpha(1.0f);
                    } else {
                        forwardText.setTextColor(getResources().getColor(R.color.nav_text_color));
                        forwardText.setAlpha(0.3f);
                    }
                }
            }
        } else {
            Log.d(TAG, "⚠️ Cannot update navigation buttons - webView: " + (webView != null) + 
                  ", navigationControls: " + (navigationControls != null) + 
                  ", visible: " + (navigationControls != null && navigationControls.getVisibility() == View.VISIBLE));
        }
    }
    
    /**
     * Makes the bar visible, then refreshes the buttons 1 s and 2 s later through the shared
     * handler. It hides the activity header only when the host is EnhancedMainActivity. Under any
     * other host the header stays as it was.
     */
    private void showNavigationControls() {
        Log.d(TAG, "🧭 showNavigationControls called - navigationControls: " + 
              (navigationControls != null ? "exists" : "null") + 
              ", webViewLaunched: " + webViewLaunched);
        
        if (navigationControls != null) {
            navigationControls.setVisibility(View.VISIBLE);
            // Update buttons after a short delay and again later to ensure correctness
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateNavigationButtons();
                    Log.d(TAG, "🧭 Initial navigation button update");
                }
            }, 1000); // Give WebView time to load
            
            // Additional update after page likely loaded
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateNavigationButtons();
                    Log.d(TAG, "🧭 Secondary navigation button update");
                }
            }, 2000); // Double-check after more time
            
            // Hide header when navigation controls are shown (WebView is displayed)
            if (getActivity() instanceof EnhancedMainActivity) {
                EnhancedMainActivity activity = (EnhancedMainActivity) getActivity();
                activity.hideHeader();
            }
            
            Log.d(TAG, "🧭 Navigation controls FORCED visible, header hidden");
        } else {
            // Used only when the field is null. It searches the current view tree and shows the
            // bar it finds, but does not store that view. Later updateNavigationButtons calls
            // still see a null field and skip.
            Log.e(TAG, "🧭 Navigation controls CANNOT be shown - navigationControls is NULL!");
            // Try to find it again in case reference is stale
            if (getView() != null) {
                View navControls = getView().findViewById(R.id.navigation_controls);
                if (navControls != null) {
                    Log.d(TAG, "🧭 Found navigation controls via findViewById, setting visible");
                    navControls.setVisibility(View.VISIBLE);
                } else {
                    Log.e(TAG, "🧭 Could not find navigation controls via findViewById either");
                }
            }
        }
    }
    
    /**
     * Returns true for every URL with one of the listed payment schemes: when an app was launched,
     * when none was found, and when the launch threw. A caller thus treats the URL as consumed in
     * all three cases, while any other URL returns false untouched. url must be non-null, since
     * startsWith is called on it first.
     */
    private boolean handlePaymentAppUrl(String url) {
        // Check if this is a payment app URL
        if (url.startsWith("upwrp://") ||
            url.startsWith("upclientv3://") ||
            url.startsWith("uppaywallet://") ||
            url.startsWith("upopen://") ||
            url.startsWith("upwallet://") ||
            url.startsWith("uppay://") ||
            url.startsWith("alipay://") ||
            url.startsWith("alipays://") ||
            url.startsWith("weixin://") ||
            url.startsWith("wechat://")) {
            
            // Determine app name based on URL scheme
            String appName = "Payment app";
            // Each scheme group maps to a display name and one package. The null default never
            // reaches the loop below, because the outer test only admits schemes that one of the
            // three groups covers.
            String[] possiblePackages = null;
            
            if (url.startsWith("upwrp://") || url.startsWith("upclientv3://") || 
                url.startsWith("uppaywallet://") || url.startsWith("upopen://") || 
                url.startsWith("upwallet://") || url.startsWith("uppay://")) {
                appName = "UnionPay";
                possiblePackages = new String[]{"com.unionpay"};
            } else if (url.startsWith("alipay://") || url.startsWith("alipays://")) {
                appName = "Alipay";
                possiblePackages = new String[]{"com.eg.android.AlipayGphone"};
            } else if (url.startsWith("weixin://") || url.startsWith("wechat://")) {
                appName = "WeChat";
                possiblePackages = new String[]{"com.tencent.mm"};
            }
            
            Log.d(TAG, "💳 " + appName + " URL detected: " + url);
            
            // List available payment apps for debugging
            listPaymentApps();
            
            try {
                // Create intent for the payment app
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(android.net.Uri.parse(url));
                // The four flags are ORed into the intent. The second addFlags calls in the
                // fallback set bits that are already present, so they change nothing.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                
                // Try with specific package names first
                if (possiblePackages != null) {
                    // getPackageInfo throws when the package is not installed, which the catch
                    // treats as "try the next candidate". With one candidate per group, a miss
                    // falls through to the resolver query.
                    for (String packageName : possiblePackages) {
                        try {
                            // Check if the package exists first
                            getContext().getPackageManager().getPackageInfo(packageName, 0);
                            
                            // Package exists, try to launch it
                            intent.setPackage(packageName);
                            Log.d(TAG, appName + " app found with package: " + packageName);
                            startActivity(intent);
                            Log.d(TAG, "✅ " + appName + " app launched with specific package: " + packageName);
                            return true;
                        } catch (Exception packageError) {
                            Log.d(TAG, "Package not found: " + packageName + ", trying next...");
                            // Continue to next package or generic approach
                            intent.setPackage(null); // Reset for next attempt
                        }
                    }
                    Log.w(TAG, "None of the known " + appName + " packages found, trying generic approach");
                }
                
                // Fallback: Try without specific package (generic approach)
                android.content.pm.PackageManager pm = getContext().getPackageManager();
                // An empty result means no activity visible to this app declares the scheme. A
                // long toast tells the user, and the method still returns true.
                List<android.content.pm.ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
                
                if (activities.size() > 0) {
                    Log.d(TAG, appName + " app found via queryIntentActivities, launching...");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    Log.d(TAG, "✅ " + appName + " app launched successfully");
                    return true; // URL handled
                } else {
                    Log.w(TAG, "No app found to handle " + appName + " URL scheme: " + android.net.Uri.parse(url).getScheme());
                    Toast.makeText(getContext(), appName + " app not installed. Please install " + appName + " app from app store.", Toast.LENGTH_LONG).show();
                    return true; // URL handled (with error)
                }
                
            } catch (Exception e) {
                Log.e(TAG, "❌ Failed to launch " + appName + " app: " + e.getMessage());
                e.printStackTrace();
                Toast.makeText(getContext(), "Failed to open " + appName + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                return true; // URL handled (with error)
            }
        }
        
        return false; // Not a payment app URL
    }
    
    /**
     * Diagnostic only. It logs every installed package whose lowercased name contains one of the
     * keywords, then the number and names of activities that resolve a probe URI of the first
     * scheme. Any exception is logged and swallowed.
     */
    private void listPaymentApps() {
        try {
            android.content.pm.PackageManager pm = getContext().getPackageManager();
            
            // Get all installed apps
            List<android.content.pm.ApplicationInfo> packages = pm.getInstalledApplications(android.content.pm.PackageManager.GET_META_DATA);
            
            Log.d(TAG, "🔍 Searching for payment apps...");
            for (android.content.pm.ApplicationInfo packageInfo : packages) {
                String packageName = packageInfo.packageName.toLowerCase();
                
                // Look for apps with payment-related keywords
                if (packageName.contains("pay") || 
                    packageName.contains("wallet") || 
                    packageName.contains("unionpay") || 
                    packageName.contains("alipay") || 
                    packageName.contains("wechat") || 
                    packageName.contains("weixin")) {
                    
                    Log.d(TAG, "💳 Found payment-related app: " + packageInfo.packageName);
                }
            }
            
            // Try to find apps that can handle payment URLs
            Intent testIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("uppay://test"));
            List<android.content.pm.ResolveInfo> activities = pm.queryIntentActivities(testIntent, 0);
            
            Log.d(TAG, "🔍 Apps that can handle uppay:// URLs: " + activities.size());
            for (android.content.pm.ResolveInfo activity : activities) {
                Log.d(TAG, "📱 Can handle uppay://: " + activity.activityInfo.packageName);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error listing payment apps: " + e.getMessage());
        }
    }
    
    /**
     * Tries two explicit components in one fixed package. The first is a payment activity with a
     * generated order string and a fixed mode extra. If that start throws, the second is the
     * package's main activity with no data. Explicit intents skip resolution, so a missing package
     * shows up as an exception, and the user gets a toast only when both starts throw.
     */
    private void tryLaunchUnionPayDirectly() {
        try {
            // Try to launch the UnionPay PayActivity directly
            Intent intent = new Intent();
            intent.setClassName("com.unionpay", "com.unionpay.uppay.PayActivity");
            
            // Add common UnionPay extras (may need adjustment based on actual SDK)
            intent.putExtra("payInfo", "orderId=UP" + System.currentTimeMillis() + "&amount=100&merchantId=LIVEGOOD");
            intent.putExtra("mode", "00");
            
            // Standard Android flags for launching
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            startActivity(intent);
            Log.d(TAG, "✅ Opened UnionPay with SDK intent (PayActivity)");
            Toast.makeText(getContext(), "Opening UnionPay app...", Toast.LENGTH_SHORT).show();
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch PayActivity: " + e.getMessage());
            
            // Try 2: Try the main activity without specific data
            try {
                Intent intent = new Intent();
                intent.setClassName("com.unionpay", "com.unionpay.activity.UPActivityMain");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                startActivity(intent);
                Log.d(TAG, "✅ Opened UnionPay main activity");
                Toast.makeText(getContext(), "Opening UnionPay app...", Toast.LENGTH_SHORT).show();
                
            } catch (Exception e2) {
                Log.e(TAG, "Failed to launch main activity: " + e2.getMessage());
                
                // Last resort - tell the user
                Toast.makeText(getContext(), "UnionPay app not found. Please install UnionPay app.", Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Runs on its own thread because both the name lookup and the connect call block. The first
     * figure covers resolving the host. The second covers opening the connection, including the
     * TLS handshake for the https URL, with a 5-second connect limit, and no response body is
     * read. Both figures go to a single warning log, and any failure ends in one error log.
     */
    private void testNetworkPerformance() {
        // Test basic network connectivity through VPN
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Test DNS resolution
                    long start = System.currentTimeMillis();
                    java.net.InetAddress.getByName("livegood.com");
                    long dnsTime = System.currentTimeMillis() - start;
                    
                    // Test HTTP connection
                    start = System.currentTimeMillis();
                    URL url = new URL(TARGET_URL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.connect();
                    long connectTime = System.currentTimeMillis() - start;
                    
                    Log.w(TAG, "🐌 NETWORK PERFORMANCE: DNS=" + dnsTime + "ms, Connect=" + connectTime + "ms");
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "🐌 NETWORK ERROR: " + e.getMessage());
                }
            }
        }).start();
    }
    
    /**
     * Writes the VPN flag, the network type and several WebView settings at error level so they
     * stand out in logcat. It requires webView to be non-null.
     */
    private void investigateSlowLoad() {
        Log.e(TAG, "🐌 SLOW LOAD INVESTIGATION:");
        Log.e(TAG, "- VPN Status: " + (vpnStarted ? "ACTIVE" : "INACTIVE"));
        Log.e(TAG, "- Network Type: " + getNetworkType());
        Log.e(TAG, "- Cache Mode: " + webView.getSettings().getCacheMode());
        Log.e(TAG, "- JavaScript: " + webView.getSettings().getJavaScriptEnabled());
        Log.e(TAG, "- User Agent: " + webView.getSettings().getUserAgentString());
    }
    
    /**
     * Moves the blocking lookup off the caller's thread. Only the elapsed time or the failure
     * message is logged, and nothing is stored.
     */
    private void preloadDNS() {
        // Pre-resolve DNS through VPN tunnel
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "🐌 DNS PRELOAD: Starting DNS resolution for livegood.com");
                    long start = System.currentTimeMillis();
                    java.net.InetAddress.getByName("livegood.com");
                    long time = System.currentTimeMillis() - start;
                    Log.w(TAG, "✅ DNS PRELOAD: Resolved livegood.com in " + time + "ms");
                } catch (Exception e) {
                    Log.e(TAG, "🐌 DNS PRELOAD FAILED: " + e.getMessage());
                }
            }
        }).start();
    }
    
    /**
     * Formats the active network as type and subtype, for example MOBILE (LTE). It returns "No
     * Connection" when there is no active network and "Unknown" if the lookup throws, including
     * when the fragment is detached.
     */
    private String getNetworkType() {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) 
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                return activeNetwork.getTypeName() + " (" + activeNetwork.getSubtypeName() + ")";
            }
            return "No Connection";
        } catch (Exception e) {
            return "Unknown";
        }
    }
    
    /**
     * Adds one capture-phase click listener to the current document. Clicks whose link or text
     * mentions the payment keywords are reported to AndroidConsole.paymentClick, so nothing
     * reaches Java before the interface is registered. The leading "javascript:" is parsed as a
     * statement label by evaluateJavascript, so the wrapped function still runs. The listener is
     * lost when the page navigates.
     */
    private void injectPaymentDebugScript(WebView webView) {
        String debugScript = "javascript:(function() {" +
                "  AndroidConsole.log('💳 Lightweight Payment Monitor Active');" +
                "  " +
                "  /* PERFORMANCE: Only monitor payment-specific clicks (no general click monitoring) */" +
                "  document.addEventListener('click', function(e) {" +
                "    var href = e.target.href || e.target.getAttribute('href') || '';" +
                "    var text = e.target.textContent || '';" +
                "    " +
                "    /* Only log actual payment-related interactions */" +
                "    if (href.includes('uppay') || href.includes('unionpay') || text.includes('UnionPay') || text.includes('银联')) {" +
                "      AndroidConsole.paymentClick('Payment URL: ' + href);" +
                "    }" +
                "  }, true);" +
                "})();";
        
        webView.evaluateJavascript(debugScript, null);
        Log.d(TAG, "🔍 Lightweight payment monitor injected");
    }
    
    /**
     * Times one fetch from the page's own context and writes the duration to the page title and
     * the JavaScript console. Nothing is returned to Java. The "javascript:" prefix again acts
     * only as a statement label.
     */
    private void testNetworkSpeed() {
        // Test basic network latency through VPN
        Log.d(TAG, "🌐 Testing network speed through VPN...");
        String speedTest = "javascript:" +
                "var start = Date.now();" +
                "fetch('https://httpbin.org/json')" +
                ".then(response => response.json())" +
                ".then(data => {" +
                "  var duration = Date.now() - start;" +
                "  console.log('Network test: ' + duration + 'ms');" +
                "  document.title = 'Speed: ' + duration + 'ms';" +
                "})" +
                ".catch(e => console.log('Network test failed: ' + e));";
        
        webView.evaluateJavascript(speedTest, null);
    }
    
    /**
     * Returns true if any one of three signals says a VPN is up: the legacy TYPE_VPN NetworkInfo,
     * a VPN transport on the active network, or an interface whose name starts with tun or ppp.
     * None of them identifies which app owns the tunnel. It returns false when the connectivity
     * service is missing or anything throws, including a null getActivity() after the fragment is
     * detached.
     */
    private boolean isVpnActuallyConnected() {
        // Check VPN connection using multiple methods for better reliability
        try {
            android.net.ConnectivityManager connectivityManager = 
                (android.net.ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            
            if (connectivityManager != null) {
                // Method 1: Check VPN NetworkInfo (legacy)
                android.net.NetworkInfo vpnInfo = connectivityManager.getNetworkInfo(android.net.ConnectivityManager.TYPE_VPN);
                boolean isVpnConnected = vpnInfo != null && vpnInfo.isConnected();
                
                // Method 2: Check NetworkCapabilities (modern approach)
                boolean hasVpnCapability = false;
                android.net.Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    android.net.NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
                    hasVpnCapability = caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN);
                }
                
                // Method 3: Check for VPN interface
                boolean hasVpnInterface = false;
                try {
                    java.util.Enumeration<java.net.NetworkInterface> interfaces = 
                        java.net.NetworkInterface.getNetworkInterfaces();
                    while (interfaces.hasMoreElements()) {
                        java.net.NetworkInterface iface = interfaces.nextElement();
                        // Example: with the interfaces lo, wlan0 and tun0, the scan sets the flag
                        // at tun0 and stops. A failure to list interfaces only drops this one
                        // signal.
                        if (iface.getName().startsWith("tun") || iface.getName().startsWith("ppp")) {
                            hasVpnInterface = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Could not check network interfaces: " + e.getMessage());
                }
                
                // Consider VPN connected if ANY method indicates connection
                boolean finalResult = isVpnConnected || hasVpnCapability || hasVpnInterface;
                
                Log.d(TAG, "🔍 VPN Status Check: NetworkInfo=" + isVpnConnected + 
                      ", Capability=" + hasVpnCapability + 
                      ", Interface=" + hasVpnInterface + 
                      " → Final=" + finalResult);
                
                return finalResult;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to check VPN status: " + e.getMessage());
        }
        return false;
    }
    
    /**
     * The thread keeps no reference and is never interrupted by this class; it ends at its next
     * check once the fragment is no longer added.
     */
    private void startVpnAlwaysOnMonitoring() {
        // Polls every 5 s. A down tunnel leads to a restart on the UI thread if consent is still
        // held, plus one more startVPN 3 s later if it is still down. An up tunnel with a false
        // flag only syncs the flag and status. For example, a drop just after one check is seen at
        // the next check, restarted, and retried about 3 s after that.
        Log.d(TAG, "🛡️ Starting VPN always-on monitoring (Network Layer)");
        
        // Background thread for network layer monitoring
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted() && isAdded()) {
                    try {
                        Thread.sleep(5000); // Check every 5 seconds
                        
                        // Check if VPN is actually still running using system status
                        boolean isActuallyConnected = isVpnActuallyConnected();
                        
                        if (!isActuallyConnected) {
                            Log.w(TAG, "🚨 VPN DISCONNECTED - System reports VPN is down, attempting immediate reconnection");
                            
                            // Reconnect on the UI thread
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Reset flag and restart immediately
                                        vpnStarted = false;
                                        // prepare() returning null means consent is still held.
                                        // Without consent this block only logs, and asking again
                                        // is left to the resume checks.
                                        Intent vpnIntent = android.net.VpnService.prepare(
                                            getActivity()
                                        );
                                        if (vpnIntent == null) {
                                            Log.d(TAG, "🔄 VPN permission OK - IMMEDIATE VPN restart");
                                            HomingSdk.startVPN();
                                            
                                            // Show brief status update
                                            if (getActivity() != null && statusText != null) {
                                                updateStatus("Reconnecting VPN...");
                                            }
                                            
                                            // Retry once if still disconnected after 3 seconds
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isVpnActuallyConnected()) {
                                                        Log.w(TAG, "🔄 First reconnect failed, trying again...");
                                                        try {
                                                            HomingSdk.startVPN();
                                                        } catch (Exception e) {
                                                            Log.e(TAG, "Second VPN restart failed: " + e.getMessage());
                                                        }
                                                    }
                                                }
                                            }, 3000);
                                        } else {
                                            Log.w(TAG, "⚠️ VPN permission lost - cannot auto-reconnect");
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "VPN auto-reconnect failed: " + e.getMessage());
                                    }
                                }
                            });
                        } else if (!vpnStarted) {
                            // VPN is connected but the local flag is stale - sync it
                            Log.d(TAG, "✅ VPN Status Sync: System VPN is connected, updating local flag");
                            vpnStarted = true;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (statusText != null) {
                                        updateStatus("VPN Connected ✓");
                                    }
                                }
                            });
                        }
                        
                    } catch (InterruptedException e) {
                        Log.d(TAG, "VPN monitoring thread interrupted");
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, "VPN monitoring error: " + e.getMessage());
                    }
                }
            }
        }).start();
    }
    
    /**
     * Tries three public IP-echo endpoints in order on one worker thread, and shows the first line
     * of the first 200 response, trimmed. Each attempt has 1.5 s to connect and 1.5 s to read, so
     * three failing endpoints can take about 9 s before the placeholder appears. The text only
     * reaches the screen while the WebView has not been launched.
     */
    private void getCurrentIPAddressAsync() {
        Log.d(TAG, "🌍 Getting current public IP address (async)...");
        updateIPAddress("Checking IP...");
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Try backup IP services in sequence
                String[] ipServices = {
                    "https://checkip.amazonaws.com",
                    "https://api.ipify.org",
                    "https://icanhazip.com"
                };
                
                for (String ipService : ipServices) {
                    HttpURLConnection connection = null;
                    try {
                        Log.d(TAG, "🌍 Trying IP service: " + ipService);
                        URL url = new URL(ipService);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setConnectTimeout(1500); // Short timeout
                        connection.setReadTimeout(1500);   // Short timeout
                        connection.setRequestProperty("User-Agent", "LiveGood-Anywhere");
                        
                        int responseCode = connection.getResponseCode();
                        if (responseCode == 200) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            // An empty body makes readLine return null. The resulting exception is
                            // caught below and the next endpoint is tried.
                            String ip = reader.readLine().trim();
                            reader.close();
                            
                            Log.d(TAG, "✅ Current IP: " + ip);
                            updateIPAddress(ip);
                            return; // Success! Exit the method
                        } else {
                            Log.w(TAG, "IP service " + ipService + " failed with code: " + responseCode);
                        }
                        
                    } catch (Exception e) {
                        Log.w(TAG, "IP service " + ipService + " failed: " + e.getMessage());
                    } finally {
                        // finally also runs on the successful return above, so every endpoint's
                        // connection is released whatever the outcome.
                        if (connection != null) connection.disconnect();
                    }
                }
                
                // All services failed
                Log.w(TAG, "All IP services failed, showing placeholder");
                updateIPAddress("---.---.---.---");
            }
        }).start();
    }
    
    /**
     * Can be called from worker threads: it posts to the UI thread and does nothing when the
     * fragment is detached. After launch the address is only logged.
     */
    private void updateIPAddress(String ip) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!webViewLaunched) {
                        updateStatus("VPN Connected ✓\nIP: " + ip);
                    }
                    Log.d(TAG, "🛡️ Network Layer: IP address " + ip);
                }
            });
        }
    }
    
    /**
     * Every status change in the class goes through here. The text is always set, but visibility
     * is decided when the posted block runs, from webViewLaunched at that moment: visible before
     * launch, gone after. Calls made while detached are dropped.
     */
    private void updateStatus(String status) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (statusText != null) {
                        statusText.setText(status);
                        // Keep status text hidden once WebView is launched to maintain clean UI
                        if (!webViewLaunched) {
                            statusText.setVisibility(View.VISIBLE);
                        } else {
                            statusText.setVisibility(View.GONE);
                        }
                        Log.d(TAG, "Status: " + status);
                    }
                }
            });
        }
    }
    
    /**
     * VpnService.prepare returns null when this app already holds VPN consent, and returns the
     * consent-dialog Intent otherwise. That null test is the whole check.
     */
    private boolean isVpnPermissionGranted() {
        Intent vpnIntent = android.net.VpnService.prepare(getContext());
        boolean granted = (vpnIntent == null);
        Log.d(TAG, "VPN permission granted: " + granted);
        return granted;
    }
    
    /**
     * Skips while a dialog is already pending. If consent turned up in the meantime (prepare
     * returns null), it goes straight to onVpnPermissionGranted, which re-enters step 1. The
     * result of a shown dialog arrives in onActivityResult under VPN_PERMISSION_REQUEST_CODE.
     */
    private void requestVpnPermission() {
        if (permissionRequestInProgress) {
            Log.d(TAG, "VPN permission request already in progress");
            return;
        }
        
        Log.d(TAG, "Requesting VPN permission");
        updateStatus("REQUESTING VPN PERMISSION...\nPlease allow VPN access when prompted");
        
        Intent vpnIntent = android.net.VpnService.prepare(getContext());
        if (vpnIntent != null) {
            permissionRequestInProgress = true;
            try {
                startActivityForResult(vpnIntent, VPN_PERMISSION_REQUEST_CODE);
            } catch (Exception e) {
                Log.e(TAG, "Error requesting VPN permission: " + e.getMessage());
                updateStatus("ERROR: Could not request VPN permission");
                permissionRequestInProgress = false;
            }
        } else {
            Log.d(TAG, "VPN permission already granted");
            onVpnPermissionGranted();
        }
    }
    
    /**
     * Marks the request as a reconnect, so a granted result only restarts the tunnel instead of
     * rerunning step 1. Both flags are cleared again if the dialog fails to launch. When consent
     * is already held, it reconnects at once.
     */
    private void requestVpnPermissionAndReconnect() {
        Log.d(TAG, "🔧 Requesting VPN permission and will auto-reconnect");
        shouldReconnectAfterPermission = true;
        
        Intent vpnIntent = android.net.VpnService.prepare(getContext());
        if (vpnIntent != null) {
            permissionRequestInProgress = true;
            Toast.makeText(getContext(), "VPN permission was lost. Reconnecting...", Toast.LENGTH_LONG).show();
            try {
                startActivityForResult(vpnIntent, VPN_PERMISSION_REQUEST_CODE);
            } catch (Exception e) {
                Log.e(TAG, "Error requesting VPN permission: " + e.getMessage());
                updateStatus("ERROR: Could not request VPN permission");
                permissionRequestInProgress = false;
                shouldReconnectAfterPermission = false;
            }
        } else {
            Log.d(TAG, "✅ VPN permission already granted - proceeding with reconnection");
            reconnectVpnAfterPermissionLoss();
        }
    }
    
    /**
     * Checks consent again. Without it, it falls back to the plain request, whose grant leads to
     * the full step 1. With consent it calls startVPN directly and relies on the listener already
     * set on HomingSdk, so success still arrives in step 2.
     */
    private void reconnectVpnAfterPermissionLoss() {
        Log.d(TAG, "🔄 Reconnecting VPN after permission loss");
        
        if (!isVpnPermissionGranted()) {
            Log.e(TAG, "❌ VPN permission still not granted - cannot reconnect");
            updateStatus("VPN permission required\nPlease grant permission first");
            requestVpnPermission();
            return;
        }
        
        Log.d(TAG, "✅ VPN permission confirmed - proceeding with reconnection");
        updateStatus("Reconnecting VPN...");
        
        HomingSdk.startVPN();
    }
    
    /**
     * The pending-request flag is cleared before step 1 runs, and step 1 checks consent again
     * before starting anything.
     */
    private void onVpnPermissionGranted() {
        Log.d(TAG, "VPN permission granted - proceeding with VPN setup");
        updateStatus("VPN PERMISSION GRANTED\nStarting VPN...");
        permissionRequestInProgress = false;
        
        // Now proceed with the VPN setup that was waiting
        step1_AutoLoginAndStartVpn();
    }
    
    /**
     * Leaves the flow stopped before the VPN with a tap target on the status text. Each tap runs
     * step 1 again, which asks for consent once more. This listener stays attached after a tap.
     */
    private void onVpnPermissionDenied() {
        Log.w(TAG, "VPN permission denied by user");
        updateStatus("VPN PERMISSION DENIED\nTap here to retry");
        permissionRequestInProgress = false;
        // No VPN runs now, so a resume does not ask again; the tap below does.
        vpnStarted = false;
        
        // Allow user to tap to retry
        if (statusText != null) {
            statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "User tapped to retry VPN permission");
                    step1_AutoLoginAndStartVpn();
                }
            });
        }
    }
    
    /**
     * Routes the three request codes this fragment uses and ignores any other after super. Code
     * 1001 picks a reconnect or the full setup from shouldReconnectAfterPermission, and a denial
     * clears that choice. Codes 2001 and 2002 return to step 3 on success. Otherwise they arm a
     * one-time tap-to-retry on the status text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        Log.d(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
        
        if (requestCode == VPN_PERMISSION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "VPN permission granted by user");
                
                // Check if we need to auto-reconnect after losing permission
                if (shouldReconnectAfterPermission) {
                    Log.d(TAG, "🔄 Auto-reconnecting VPN after permission was regained");
                    shouldReconnectAfterPermission = false;
                    reconnectVpnAfterPermissionLoss();
                } else {
                    onVpnPermissionGranted();
                }
            } else {
                Log.w(TAG, "VPN permission denied by user (resultCode: " + resultCode + ")");
                shouldReconnectAfterPermission = false; // Reset flag
                onVpnPermissionDenied();
            }
        }
        // Handle subscription login result
        else if (requestCode == 2001) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "User completed subscription login - rechecking subscription");
                updateStatus("Login successful - checking subscription...");
                step3_CheckSubscription();
            } else {
                Log.d(TAG, "User cancelled subscription login");
                updateStatus("Login required for LiveGood access\nTap to retry");
                // The listener removes itself after its first tap, so a second tap cannot start
                // another check. It also replaces any listener the status text already had.
                statusText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        step3_CheckSubscription();
                        statusText.setOnClickListener(null);
                    }
                });
            }
        }
        // Handle subscription purchase result
        else if (requestCode == 2002) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "User completed subscription purchase - rechecking subscription");
                updateStatus("Purchase successful - verifying subscription...");
                step3_CheckSubscription();
            } else {
                Log.d(TAG, "User cancelled subscription purchase");
                updateStatus("Subscription required for LiveGood access\nTap to retry");
                statusText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        step3_CheckSubscription();
                        statusText.setOnClickListener(null);
                    }
                });
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Pause WebView operations when app goes to background
        if (webView != null) {
            // pauseTimers is process-wide: it pauses JavaScript timers, layout and parsing for
            // every WebView in the app. onResume calls resumeTimers to undo it.
            webView.onPause();
            webView.pauseTimers();
        }
        
        Log.d(TAG, "Fragment paused - WebView paused");
    }
    
    /**
     * Resumes the WebView and installs a root key listener that opens the drawer on either volume
     * key. If consent disappeared while the tunnel was believed up, it asks again and returns
     * without scheduling checks. Otherwise it schedules three VPN checks at 1, 5 and 10 s after
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // Resume WebView operations when app comes back to foreground
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
        
        Log.d(TAG, "Fragment resumed - WebView resumed");
        
        // Set up volume key handling for navigation drawer
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN is handled, so one press opens the drawer once. The
                    // matching ACTION_UP returns false.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_VOLUME_DOWN:
                            case KeyEvent.KEYCODE_VOLUME_UP:
                                Log.d(TAG, "🔊 Volume button pressed - opening navigation drawer");
                                openNavigationDrawer();
                                vibrateForFeedback();
                                return true; // Consume the event
                        }
                    }
                    return false;
                }
            });
        }
        
        // Check if VPN permission was revoked while app was in background
        if (!isVpnPermissionGranted()) {
            if (vpnStarted) {
                Log.w(TAG, "⚠️ VPN permission lost on resume - VPN was likely revoked during app switch");
                updateStatus("VPN permission lost\nReconnecting...");
                requestVpnPermissionAndReconnect();
                return;
            } else {
                Log.d(TAG, "VPN permission not granted on resume, but VPN was never started - this is normal");
            }
        }
        
        // Schedule immediate and delayed VPN checks on resume
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each resume adds three checks through fresh Handler objects, which onDestroy's
                // handler cleanup does not reach. performImmediateVpnCheck returns at once when
                // the fragment is detached.
                performImmediateVpnCheck("Fragment Resume");
            }
        }, 1000); // 1 second after resume
        
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                performImmediateVpnCheck("Delayed Check 1");
            }
        }, 5000); // 5 seconds after resume
        
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                performImmediateVpnCheck("Delayed Check 2");
            }
        }, 10000); // 10 seconds after resume
    }
    
    /**
     * Compares consent, the real tunnel state and vpnStarted. Lost consent with the flag true
     * leads to the consent-and-reconnect path, and lost consent with the flag false does nothing.
     * With consent, down with the flag true resets the flag and restarts, and up with the flag
     * false syncs. In the other two cases nothing changes, so a tunnel that is down while the flag
     * is already false, for example after a denied dialog, is not restarted here.
     */
    private void performImmediateVpnCheck(String reason) {
        if (getActivity() == null) return;
        
        // First check VPN permission
        if (!isVpnPermissionGranted()) {
            if (vpnStarted) {
                Log.w(TAG, "⚠️ IMMEDIATE VPN CHECK (" + reason + "): VPN PERMISSION LOST - requesting permission and reconnecting");
                updateStatus("VPN permission lost - reconnecting...");
                requestVpnPermissionAndReconnect();
                return;
            } else {
                Log.d(TAG, "IMMEDIATE VPN CHECK (" + reason + "): VPN permission not granted, but VPN was never started - this is normal");
                return;
            }
        }
        
        boolean isActuallyConnected = isVpnActuallyConnected();
        
        Log.d(TAG, "🔍 IMMEDIATE VPN CHECK (" + reason + "): VPN Status = " + isActuallyConnected + ", Local flag = " + vpnStarted);
        
        if (!isActuallyConnected && vpnStarted) {
            // VPN was disconnected but we thought it was connected
            Log.w(TAG, "🚨 IMMEDIATE VPN CHECK (" + reason + "): VPN DISCONNECTED detected - forcing reconnection");
            vpnStarted = false;
            
            // Immediate reconnection since we already have permission
            try {
                Log.d(TAG, "🔄 IMMEDIATE VPN CHECK (" + reason + "): Reconnecting VPN now");
                HomingSdk.startVPN();
                updateStatus("VPN Reconnecting...");
            } catch (Exception e) {
                Log.e(TAG, "IMMEDIATE VPN CHECK (" + reason + "): Reconnection failed: " + e.getMessage());
            }
        } else if (isActuallyConnected && !vpnStarted) {
            // VPN is connected but we didn't know - sync the flag
            Log.d(TAG, "✅ IMMEDIATE VPN CHECK (" + reason + "): Syncing VPN flag - VPN is connected");
            vpnStarted = true;
            updateStatus("VPN Connected ✓");
        }
    }
    
    /**
     * Writes the WebView's history into the same bundle as the three flags, and
     * onViewStateRestored reads them back. isRestoringState and vpnMonitoringStarted are not
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save WebView state
        if (webView != null) {
            webView.saveState(outState);
        }
        
        // Save fragment state
        outState.putBoolean("vpnStarted", vpnStarted);
        outState.putBoolean("webViewLaunched", webViewLaunched);
        outState.putBoolean("subscriptionChecked", subscriptionChecked);
        
        Log.d(TAG, "💾 State saved: vpnStarted=" + vpnStarted + ", webViewLaunched=" + webViewLaunched);
    }
    
    /**
     * Runs after onCreateView, so the flags read here replace the field values after the layout
     * was built. isRestoringState stops step 2 before its subscription check. It clears at once if
     * the page was already shown, and after 5 s otherwise. restoreState is applied only when the
     * saved flags say the page had been launched.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        
        if (savedInstanceState != null) {
            // Set restoration flag to prevent VPN restart during configuration changes
            isRestoringState = true;
            
            // Restore fragment state
            vpnStarted = savedInstanceState.getBoolean("vpnStarted", false);
            webViewLaunched = savedInstanceState.getBoolean("webViewLaunched", false);
            subscriptionChecked = savedInstanceState.getBoolean("subscriptionChecked", false);
            
            // Restore WebView state if it was previously launched
            if (webViewLaunched && webView != null) {
                // The restore branch of onCreateView loads nothing into the WebView, so the
                // restored history is the first content the new instance receives.
                webView.restoreState(savedInstanceState);
                Log.d(TAG, "♻️ WebView state restored after configuration change");
            }
            
            Log.d(TAG, "♻️ State restored: vpnStarted=" + vpnStarted + ", webViewLaunched=" + webViewLaunched);
            
            if (webViewLaunched) {
                // WebView already loaded, restoration complete immediately
                isRestoringState = false;
                Log.d(TAG, "♻️ Restoration complete - WebView already launched");
            } else {
                Log.d(TAG, "♻️ Will clear restoration flag when WebView loads");
                // Clear the flag after a timeout
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isRestoringState) {
                            isRestoringState = false;
                            Log.w(TAG, "♻️ Restoration flag cleared by timeout");
                        }
                    }
                }, 5000); // 5 second timeout
            }
        }
    }
    
    /**
     * Cancels everything posted on the shared handler, sets it to null, then detaches the SDK
     * listener. On a configuration change the WebView is only paused and destroyed.
     * clearCache(true) empties the cache for every WebView in the app, including the next
     * instance's, so it is used only on a real destroy, together with clearing history.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Clean up handler
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        
        // Clear VPN listener to prevent memory leak
        HomingSdk.setVPNListenerCall(null);
        Log.d(TAG, "🔇 VPN listener cleared");
        
        // Properly destroy WebView to prevent memory leaks (keeping the shared cache for config changes)
        if (getActivity() != null && getActivity().isChangingConfigurations()) {
            Log.d(TAG, "⚙️ Configuration changing - keeping the WebView cache");
            if (webView != null) {
                // The new instance inflates its own WebView, so this one is not used again.
                webView.onPause();
                webView.destroy();
                webView = null;
            }
        } else {
            // Fragment actually being destroyed
            if (webView != null) {
                webView.removeAllViews();
                webView.clearHistory();
                webView.clearCache(true);
                webView.destroy();
                webView = null;
            }
        }
        
        Log.d(TAG, "Fragment destroyed");
    }
    
    
    // Navigation methods for Activity to call
    public boolean goBack() {
        // Returns true when it consumed the back press by going back in history, and false so the
        // activity can handle it. A released WebView counts as having no history.
        if (webView != null && webView.canGoBack()) {
            Log.d(TAG, "🔙 WebView going back in history");
            webView.goBack();
            return true; // Handled by WebView
        }
        Log.d(TAG, "🔙 WebView has no history to go back");
        return false; // Let Activity handle it
    }
    
    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }
    
    public boolean canGoForward() {
        return webView != null && webView.canGoForward();
    }
    
    public void goForward() {
        if (webView != null && webView.canGoForward()) {
            Log.d(TAG, "🔜 WebView going forward in history");
            webView.goForward();
        }
    }
    
    public void refreshPage() {
        if (webView != null) {
            Log.d(TAG, "🔄 WebView refreshing page");
            webView.reload();
        }
    }
    
    public String getCurrentUrl() {
        // Null once onDestroy has released the WebView, or before any page has loaded.
        return webView != null ? webView.getUrl() : null;
    }
    
    /**
     * Recheck subscription after the user returns from a payment flow.
     * Reconnects the VPN if needed; if the WebView is already launched the check is silent.
     */
    public void recheckSubscriptionAfterPayment() {
        Log.d(TAG, "🔄 PAYMENT RECHECK: Payment return detected - rechecking subscription status...");
        Log.d(TAG, "🔄 PAYMENT RECHECK: Current state - webViewLaunched: " + webViewLaunched + ", vpnStarted: " + vpnStarted + ", subscriptionChecked: " + subscriptionChecked);
        
        // Ensure VPN is still connected after payment navigation
        boolean isVpnActuallyConnected = isVpnActuallyConnected();
        
        Log.d(TAG, "🔍 PAYMENT RECHECK: VPN Status - Local flag: " + vpnStarted + ", System status: " + isVpnActuallyConnected);
        
        // Follows the same decision as the monitor thread: down with consent restarts, down
        // without consent only logs, and up with a false flag syncs the flag.
        if (!isVpnActuallyConnected) {
            Log.w(TAG, "🚨 PAYMENT RECHECK: VPN DISCONNECTED after payment - reconnecting...");
            
            // Reset VPN state and reconnect
            vpnStarted = false;
            Intent vpnIntent = android.net.VpnService.prepare(getActivity());
            if (vpnIntent == null) {
                try {
                    HomingSdk.startVPN();
                    updateStatus("Reconnecting VPN...");
                    Log.d(TAG, "🔄 PAYMENT RECHECK: VPN reconnection initiated");
                } catch (Exception e) {
                    Log.e(TAG, "PAYMENT RECHECK: VPN reconnection failed: " + e.getMessage());
                }
            } else {
                Log.w(TAG, "⚠️ PAYMENT RECHECK: VPN permission lost during payment");
            }
        } else if (!vpnStarted) {
            Log.d(TAG, "✅ PAYMENT RECHECK: VPN is connected, syncing local flag");
            vpnStarted = true;
        }
        
        // If WebView is already launched, recheck subscription without disrupting the user
        if (webViewLaunched) {
            // Silent mode keeps the open page. Only a positive result is recorded, though a login
            // action from the server still opens the login screen.
            Log.d(TAG, "✅ PAYMENT RECHECK: WebView already launched - doing SILENT subscription recheck ONLY");
            
            // Re-attach navigation handlers after the payment flow
            restoreNavigationFunctionality();
            
            checkSubscriptionStatusAsync(true); // silent = true, no UI updates
        } else {
            // subscriptionChecked is cleared so that the non-silent result can launch the WebView.
            // The 2-second delay uses a fresh Handler, which onDestroy does not cancel.
            Log.w(TAG, "⚠️ PAYMENT RECHECK: WebView not launched yet - this is unexpected, doing full subscription recheck");
            
            // Full subscription recheck with UI updates; launches WebView if access is granted
            subscriptionChecked = false; // Reset flag to allow full recheck
            
            // Recheck after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    step3_CheckSubscription();
                }
            }, 2000); // 2 second delay
        }
    }
    
    /**
     * Re-initialize navigation buttons and re-enable them
     */
    private void restoreNavigationFunctionality() {
        try {
            Log.d(TAG, "🔧 Restoring navigation button functionality...");
            
            // Run UI operations on main thread
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // showNavigationControls must come after setupNavigationControls, because
                        // the latter ends by hiding the bar. The update that follows then finds
                        // the bar visible and applies tint and alpha at once.
                        try {
                            // Re-initialize navigation controls to fix any broken listeners
                            setupNavigationControls();
                            
                            // Force refresh navigation button states with immediate update
                            showNavigationControls();
                            updateNavigationButtons();
                            
                            // Ensure all navigation containers are properly restored
                            if (navMenu != null) {
                                // Forces each button that was found to be visible, enabled and
                                // clickable. The tint and alpha just set by
                                // updateNavigationButtons are left as they are.
                                navMenu.setEnabled(true);
                                navMenu.setClickable(true);
                                navMenu.setVisibility(View.VISIBLE);
                                Log.d(TAG, "✅ Menu navigation restored: enabled=" + navMenu.isEnabled() + ", clickable=" + navMenu.isClickable());
                            }
                            
                            if (navBack != null) {
                                navBack.setEnabled(true);
                                navBack.setClickable(true);
                                navBack.setVisibility(View.VISIBLE);
                            }
                            
                            if (navForward != null) {
                                navForward.setEnabled(true);
                                navForward.setClickable(true);
                                navForward.setVisibility(View.VISIBLE);
                            }
                            
                            if (navRefresh != null) {
                                navRefresh.setEnabled(true);
                                navRefresh.setClickable(true);
                                navRefresh.setVisibility(View.VISIBLE);
                            }
                            
                            if (navHome != null) {
                                navHome.setEnabled(true);
                                navHome.setClickable(true);
                                navHome.setVisibility(View.VISIBLE);
                            }
                            
                            Log.d(TAG, "✅ All navigation containers restored and enabled");
                            
                        } catch (Exception e) {
                            Log.e(TAG, "Error in navigation restoration UI thread: " + e.getMessage());
                        }
                    }
                });
            }
            
            // Register the JavaScript interface
            if (webView != null) {
                // Registers the object that the injected scripts call as AndroidConsole. A newly
                // added object becomes visible to JavaScript only after the next page load or
                // reload, so scripts already running in the open page cannot reach it yet.
                webView.addJavascriptInterface(new WebViewJavaScriptInterface(), "AndroidConsole");
                Log.d(TAG, "✅ Navigation functionality restored");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error restoring navigation functionality: " + e.getMessage());
        }
    }
    
    /**
     * A 50 ms pulse, only when the device has a vibrator. Any exception, such as a missing vibrate
     * permission, is swallowed so the navigation action goes ahead.
     */
    private void vibrateForFeedback() {
        try {
            android.os.Vibrator vibrator = (android.os.Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Short vibration (50ms) for navigation feedback
                vibrator.vibrate(50);
            }
        } catch (Exception e) {
            // Ignore vibration errors - not critical for functionality
        }
    }
    
    /**
     * Used by the volume keys. Unlike the menu button, it only handles EnhancedMainActivity, so
     * under another host the key press is still consumed but no drawer opens.
     */
    private void openNavigationDrawer() {
        try {
            // Get main activity and open navigation drawer
            if (getActivity() instanceof EnhancedMainActivity) {
                EnhancedMainActivity enhancedActivity = (EnhancedMainActivity) getActivity();
                enhancedActivity.openDrawer();
                Log.d(TAG, "📱 Opened navigation drawer");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening navigation drawer: " + e.getMessage());
        }
    }
    
    /**
     * Makes a view a draggable floating button. DOWN records the finger-to-view offset and scales
     * the view up. MOVE follows the finger once it has moved more than 10 px. UP either treats a
     * short, still touch as a click or snaps a dragged view to the nearer side edge and stores the
     * spot. The listener returns true for every event, so the view's click handler only runs
     * through performClick.
     */
    private void makeDraggable(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float dX;
            private float dY;
            private float initialX;
            private float initialY;
            private long touchStartTime;
            private boolean isDragging = false;
            
            private static final float CLICK_DISTANCE = 10f;
            private static final long CLICK_DURATION = 200;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewGroup parent = (ViewGroup) v.getParent();
                if (parent == null) return false;
                
                final int parentWidth = parent.getWidth();
                final int parentHeight = parent.getHeight();
                
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The offset is view position minus raw screen position. Adding it to
                        // later raw coordinates keeps the same point of the view under the finger.
                        dX = v.getX() - event.getRawX();
                        dY = v.getY() - event.getRawY();
                        initialX = event.getRawX();
                        initialY = event.getRawY();
                        touchStartTime = System.currentTimeMillis();
                        isDragging = false;
                        
                        // Scale up slightly to indicate it's being dragged
                        v.animate()
                                .scaleX(1.1f)
                                .scaleY(1.1f)
                                .setDuration(100)
                                .start();
                        break;
                        
                    case MotionEvent.ACTION_MOVE:
                        float newX = event.getRawX() + dX;
                        float newY = event.getRawY() + dY;
                        
                        // Check if this is really a drag or just a touch
                        float distance = (float) Math.sqrt(
                                Math.pow(event.getRawX() - initialX, 2) + 
                                Math.pow(event.getRawY() - initialY, 2)
                        );
                        
                        // Movement of 10 px or less counts as jitter and leaves the view in place.
                        // Clamping keeps the whole view inside the parent: with a 1080 px parent
                        // and a 160 px view, x stays between 0 and 920.
                        if (distance > CLICK_DISTANCE) {
                            isDragging = true;
                            
                            // Keep button within parent bounds
                            newX = Math.max(0, Math.min(newX, parentWidth - v.getWidth()));
                            newY = Math.max(0, Math.min(newY, parentHeight - v.getHeight()));
                            
                            v.animate()
                                    .x(newX)
                                    .y(newY)
                                    .setDuration(0)
                                    .start();
                        }
                        break;
                        
                    case MotionEvent.ACTION_UP:
                        // Scale back to normal
                        v.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setDuration(100)
                                .start();
                        
                        long clickDuration = System.currentTimeMillis() - touchStartTime;
                        
                        // If it wasn't a drag and was quick, treat it as a click
                        if (!isDragging && clickDuration < CLICK_DURATION) {
                            v.performClick();
                            return true;
                        }
                        
                        // Otherwise, snap to nearest edge
                        if (isDragging) {
                            float finalX = v.getX();
                            float finalY = v.getY();
                            
                            // Determine which edge to snap to
                            float distanceToLeft = finalX;
                            float distanceToRight = parentWidth - (finalX + v.getWidth());
                            
                            float margin = 16 * getResources().getDisplayMetrics().density; // 16dp in pixels
                            
                            // Example: with a 1080 px parent, a 160 px view and release at x=300,
                            // the left gap is 300 and the right gap is 1080−460=620, so the view
                            // snaps left to the margin. At density 2.75 the margin is 44 px, and a
                            // right snap would land at 1080−160−44=876. Y is then kept within the
                            // same margin from top and bottom.
                            if (distanceToLeft < distanceToRight) {
                                // Snap to left
                                finalX = margin;
                            } else {
                                // Snap to right
                                finalX = parentWidth - v.getWidth() - margin;
                            }
                            
                            // Keep Y position, but ensure it's within bounds
                            finalY = Math.max(margin, Math.min(finalY, parentHeight - v.getHeight() - margin));
                            
                            // Save position to SharedPreferences
                            SharedPreferences.Editor editor = getContext().getSharedPreferences("floating_menu", Context.MODE_PRIVATE).edit();
                            // The snapped target is stored before the overshoot animation starts,
                            // so the saved point is the resting place, not a position mid-flight.
                            editor.putFloat("menu_x", finalX);
                            editor.putFloat("menu_y", finalY);
                            editor.apply();
                            
                            // Animate to final position
                            v.animate()
                                    .x(finalX)
                                    .y(finalY)
                                    .setDuration(300)
                                    .setInterpolator(new OvershootInterpolator(1.2f))
                                    .start();
                        }
                        break;
                        
                    default:
                        break;
                }
                return true;
            }
        });
    }
    
    /**
     * Clear user-specific session data but preserve static cache for performance
     */
    private void clearUserSessionData() {
        // Clears in a fixed order: app session, then UserManager, then WebView data. The WebView
        // step removes all cookies, the history, form data and the current origin's storage, but
        // leaves the HTTP cache in place.
        Log.d(TAG, "🌐 COMPREHENSIVE clearing of user session data to prevent account conflicts");
        Log.d(TAG, "   Strategy: Clear data but keep WebView intact for current session");
        
        // Clear app-level session data
        if (sessionManager != null) {
            Log.d(TAG, "🔐 Clearing app-level session data (auth tokens, user info)");
            sessionManager.clearSession();
        }
        
        // Clear legacy UserManager data
        Log.d(TAG, "🔐 Clearing UserManager data (legacy user info)");
        UserManager.clear();
        
        // Clear WebView session data (cookies, localStorage, history, forms)
        // BUT DO NOT DESTROY THE WEBVIEW - just clear the data
        clearWebViewDataOnly();
        
        Log.d(TAG, "✅ COMPREHENSIVE user session cleared - WebView data cleared");
    }
    
    /**
     * FORCED user session clearing - more aggressive, for account switching
     */
    private void clearUserSessionDataForced() {
        // Same order as clearUserSessionData, but ends with the aggressive WebView clear, which
        // also reloads the page.
        Log.d(TAG, "🔥 FORCED clearing of user session data - ensuring complete isolation");
        
        // Clear app-level session data
        if (sessionManager != null) {
            Log.d(TAG, "🔐 Clearing app-level session data (auth tokens, user info)");
            sessionManager.clearSession();
        }
        
        // Clear legacy UserManager data
        Log.d(TAG, "🔐 Clearing UserManager data (legacy user info)");
        UserManager.clear();
        
        // Aggressively clear WebView data
        clearWebViewDataAggressive();
        
        Log.d(TAG, "✅ FORCED user session cleared - complete isolation ensured");
    }
    
    /**
     * Does nothing without a WebView. removeAllCookies(null) runs asynchronously with no callback,
     * and flush writes the cookie store to disk. localStorage.clear() in the script only reaches
     * the origin of the page open at that moment. If the account monitor is active there, the call
     * is reported back to Java as a LOGOUT event.
     */
    private void clearWebViewDataOnly() {
        if (webView != null) {
            // Clear cookies (user session data)
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
            
            // Clear WebView history for current session
            webView.clearHistory();
            
            // Clear form data
            webView.clearFormData();
            
            // Clear user-specific localStorage/sessionStorage but preserve static cache
            webView.evaluateJavascript(
                "try {" +
                "  localStorage.clear();" +
                "  sessionStorage.clear();" +
                "  /* Don't clear IndexedDB aggressively - it might contain static data */" +
                "  console.log('User session data cleared, static cache preserved');" +
                "} catch(e) { console.log('Clear error:', e); }", 
                null
            );
            
            Log.d(TAG, "✅ WebView user session cleared, static cache preserved for performance");
        }
    }
    
    /**
     * Aggressive clearing that doesn't preserve data - for account switching
     */
    private void clearWebViewDataAggressive() {
        // Extends the basic clear with IndexedDB deletion, a few page globals set to null and a
        // fixed list of storage keys removed. It then reloads 100 ms later through the shared
        // handler, so the reload is queued after the script call. With the account monitor active,
        // the clear and the removal of keys containing user, auth or token are reported back as
        // LOGOUT events. IndexedDB errors are only written to the page console.
        if (webView != null) {
            // Clear all cookies (user session data)
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
            
            // Clear WebView history for current session
            webView.clearHistory();
            webView.clearFormData();
            
            // Aggressive clearing of all storage
            webView.evaluateJavascript(
                "try {" +
                "  /* Clear ALL storage types */" +
                "  localStorage.clear();" +
                "  sessionStorage.clear();" +
                "  " +
                "  /* Clear IndexedDB more thoroughly */" +
                "  if (window.indexedDB) {" +
                "    indexedDB.databases().then(databases => {" +
                "      databases.forEach(db => {" +
                "        indexedDB.deleteDatabase(db.name);" +
                "        console.log('Cleared IndexedDB:', db.name);" +
                "      });" +
                "    }).catch(e => console.log('IndexedDB clear error:', e));" +
                "  }" +
                "  " +
                "  /* Clear common e-commerce variables */" +
                "  if (window.cart) window.cart = null;" +
                "  if (window.user) window.user = null;" +
                "  if (window.userInfo) window.userInfo = null;" +
                "  if (window.accountInfo) window.accountInfo = null;" +
                "  if (window.currentUser) window.currentUser = null;" +
                "  " +
                "  /* Force clear localStorage keys */" +
                "  const keysToRemove = ['user', 'cart', 'account', 'auth', 'token', 'customer', 'profile'];" +
                "  keysToRemove.forEach(key => {" +
                "    localStorage.removeItem(key);" +
                "    sessionStorage.removeItem(key);" +
                "  });" +
                "  " +
                "  console.log('🔥 AGGRESSIVE session clearing complete');" +
                "} catch(e) { console.log('Aggressive clear error:', e); }", 
                null
            );
            
            // Reload page to ensure fresh state
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rechecked because recreateWebViewForNewUser or onDestroy may have replaced
                    // or released the WebView within the 100 ms.
                    if (webView != null) {
                        Log.d(TAG, "🔄 Reloading page after aggressive clearing");
                        webView.reload();
                    }
                }
            }, 100);
            
            Log.d(TAG, "✅ AGGRESSIVE WebView session cleared - complete isolation ensured");
        }
    }
    
    /**
     * Wraps localStorage.setItem, removeItem and clear in the current document, and polls the
     * location every 500 ms, reporting through AndroidConsole.onAccountEvent. A key counts when it
     * contains user, auth or token: setItem('auth_token', v) reports LOGIN, removeItem('user_id')
     * reports LOGOUT, and any clear() reports LOGOUT. The wrappers and the poller live only as
     * long as the document, so a navigation drops them.
     */
    private void injectAccountSwitchingMonitor() {
        if (webView == null) return;
        
        Log.d(TAG, "🔍 Injecting account switching monitor");
        
        // Monitor account switching events
        String accountMonitorScript = 
            "/* Account switching monitoring */" +
            "(function() {" +
            "  let lastUser = null;" +
            "  let monitoringActive = true;" +
            "  " +
            "  /* Monitor URL changes for logout/login */" +
            "  let lastUrl = window.location.href;" +
            "  " +
            "  /* Monitor localStorage changes */" +
            "  const originalSetItem = localStorage.setItem;" +
            "  const originalRemoveItem = localStorage.removeItem;" +
            "  const originalClear = localStorage.clear;" +
            "  " +
            "  localStorage.setItem = function(key, value) {" +
            "    if (key.includes('user') || key.includes('auth') || key.includes('token')) {" +
            "      console.log('🔍 LOGIN EVENT: ' + key);" +
            "      AndroidConsole.onAccountEvent('LOGIN', key);" +
            "    }" +
            "    return originalSetItem.apply(this, arguments);" +
            "  };" +
            "  " +
            "  localStorage.removeItem = function(key) {" +
            "    if (key.includes('user') || key.includes('auth') || key.includes('token')) {" +
            "      console.log('🔍 LOGOUT EVENT: ' + key + ' removed');" +
            "      AndroidConsole.onAccountEvent('LOGOUT', key + ' removed');" +
            "    }" +
            "    return originalRemoveItem.apply(this, arguments);" +
            "  };" +
            "  " +
            "  localStorage.clear = function() {" +
            "    console.log('🔍 LOGOUT EVENT: localStorage cleared');" +
            "    AndroidConsole.onAccountEvent('LOGOUT', 'localStorage cleared');" +
            "    return originalClear.apply(this, arguments);" +
            "  };" +
            "  " +
            "  /* Monitor URL changes */" +
            "  setInterval(function() {" +
            "    if (window.location.href !== lastUrl) {" +
            "      const newUrl = window.location.href;" +
            "      if (newUrl.includes('logout') || newUrl.includes('signout')) {" +
            "        console.log('🔍 LOGOUT EVENT: URL changed to ' + newUrl);" +
            "        AndroidConsole.onAccountEvent('LOGOUT', 'URL: ' + newUrl);" +
            "      } else if (newUrl.includes('login') || newUrl.includes('signin')) {" +
            "        console.log('🔍 LOGIN EVENT: URL changed to ' + newUrl);" +
            "        AndroidConsole.onAccountEvent('LOGIN', 'URL: ' + newUrl);" +
            "      }" +
            "      lastUrl = newUrl;" +
            "    }" +
            "  }, 500);" +
            "  " +
            "  console.log('✅ Account switching monitor active');" +
            "})();";
            
        // Sent with no result callback, so Java gets no sign of whether injection worked. The URL
        // test checks logout or signout before login or signin, so a URL like /logout?next=/login
        // reports LOGOUT.
        webView.evaluateJavascript(accountMonitorScript, null);
    }
    
    /**
     * Clear system-level WebView data (Java-level APIs)
     */
    private void clearSystemLevelWebViewData() {
        // Clears app-wide stores that belong to no single page: all cookies (asynchronously),
        // client-certificate choices, Web Storage data for every origin, geolocation grants, form
        // data and saved HTTP auth credentials. The loaded page, its history and the HTTP cache
        // stay as they are. An exception stops the remaining steps and is only logged.
        Log.d(TAG, "🔥🔥🔥 ULTRA-NUCLEAR: Clearing system-level WebView data");
        
        try {
            // 1. Clear cookies
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.removeSessionCookies(null);
            cookieManager.flush();
            
            // 2. Clear client certificate preferences
            WebView.clearClientCertPreferences(null);
            
            // 3. Clear storage (sessionStorage, localStorage, IndexedDB at system level)
            android.webkit.WebStorage.getInstance().deleteAllData();
            
            // 4. Clear geolocation permissions
            android.webkit.GeolocationPermissions.getInstance().clearAll();
            
            // 5. Clear WebView form autocomplete data
            android.webkit.WebViewDatabase.getInstance(getContext()).clearFormData();
            android.webkit.WebViewDatabase.getInstance(getContext()).clearHttpAuthUsernamePassword();
            
            // 6. Request garbage collection on the handler thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    System.gc();
                    
                    Log.d(TAG, "✅ System-level WebView data cleared");
                }
            });
            
        } catch (Exception e) {
            Log.e(TAG, "Error clearing system-level WebView data: " + e.getMessage());
        }
    }
    
    /**
     * Clear session data and recreate the WebView for complete account isolation
     */
    public void forceWebViewRecreation() {
        // Public entry for a full account switch. App session state is cleared before the WebView
        // is rebuilt. Unlike clearWebViewSession, it leaves webViewLaunched and
        // subscriptionChecked unchanged.
        Log.d(TAG, "🔥 FORCE WebView recreation requested - ensuring complete account isolation");
        
        // 1. Clear session data first
        if (sessionManager != null) {
            sessionManager.clearSession();
        }
        UserManager.clear();
        
        // 2. Recreate WebView to clear all isolated storage
        recreateWebViewForNewUser();
    }
    
    /**
     * Destroy the current WebView and replace it with a fresh instance
     * that uses an isolated data directory
     */
    private void recreateWebViewForNewUser() {
        // Needs the WebView to have a parent, and without one it only logs and keeps the old
        // instance. The new WebView is appended at the end of the same parent with default layout
        // parameters. It gets settings and clients from setupWebView only: the swipe touch
        // listener and the JavaScript interface are not added here. The fresh page loads 1 s
        // later.
        Log.d(TAG, "🔥 NUCLEAR OPTION: Destroying and recreating WebView for complete isolation");
        
        if (webView != null) {
            // 1. Remove from parent
            ViewGroup parentView = (ViewGroup) webView.getParent();
            if (parentView != null) {
                parentView.removeView(webView);
                
                // 2. Completely destroy current WebView
                webView.stopLoading();
                webView.clearHistory();
                webView.clearCache(true);
                webView.destroy();
                
                // 3. Create new WebView instance
                webView = new WebView(getContext());
                
                // 4. Set unique data directory to prevent storage sharing
                try {
                    // Use reflection for compatibility with older APIs
                    String uniqueUserSuffix = "user_" + System.currentTimeMillis() + "_" + Math.random();
                    webView.getClass().getMethod("setDataDirectorySuffix", String.class)
                           .invoke(webView, uniqueUserSuffix);
                    Log.d(TAG, "🔒 New WebView created with isolated data directory: " + uniqueUserSuffix);
                } catch (Exception e) {
                    Log.w(TAG, "⚠️ Failed to set WebView data directory isolation: " + e.getMessage());
                }
                
                setupWebView();
                
                // 5. Re-add to layout
                parentView.addView(webView);
                
                // 6. Load fresh page with cache-busting parameters
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            // Produces TARGET_URL?cb=<millis>&r=<random double>&clear=1, so each
                            // recreation requests a distinct URL. The headers below ask caches
                            // along the way not to serve a stored copy.
                            String cacheBustingUrl = TARGET_URL + "?cb=" + System.currentTimeMillis() + 
                                                   "&r=" + Math.random() + "&clear=1";
                            Log.d(TAG, "🔄 Loading livegood.com with cache-busting: " + cacheBustingUrl);
                            
                            // Load with headers to disable caching
                            java.util.Map<String, String> headers = new java.util.HashMap<>();
                            headers.put("Cache-Control", "no-cache, no-store, must-revalidate");
                            headers.put("Pragma", "no-cache");
                            headers.put("Expires", "0");
                            headers.put("X-Requested-With", "XMLHttpRequest");
                            
                            webView.loadUrl(cacheBustingUrl, headers);
                        }
                    }
                }, 1000);
                
                Log.d(TAG, "✅ WebView recreation complete - fresh isolated instance ready");
            } else {
                Log.w(TAG, "⚠️ WebView has no parent - cannot recreate");
            }
        }
    }
    
    /**
     * Check current IP address to verify VPN routing
     */
    private void checkCurrentIpAddress() {
        // Fetches the public address from inside the page, so the request takes the WebView's
        // network path. It reports back through AndroidConsole.log, which writes the address or
        // the error to logcat with a VPN_IP_CHECK prefix.
        Log.d(TAG, "🔍 Checking current IP address to verify VPN routing...");
        
        if (webView != null) {
            // Use JavaScript to fetch IP through WebView
            String ipCheckScript = 
                "fetch('https://api.ipify.org?format=json')" +
                ".then(response => response.json())" +
                ".then(data => {" +
                "  console.log('Current IP: ' + data.ip);" +
                "  AndroidConsole.log('VPN_IP_CHECK: ' + data.ip);" +
                "})" +
                ".catch(error => {" +
                "  console.log('IP check failed: ' + error);" +
                "  AndroidConsole.log('VPN_IP_CHECK_ERROR: ' + error);" +
                "});";
            
            webView.evaluateJavascript(ipCheckScript, null);
        }
    }
    
    /**
     * DEBUG: Check what account data still persists after clearing
     */
    private void debugCheckPersistentData() {
        Log.d(TAG, "🔍 DEBUGGING: Checking what user data persists after clearing...");
        
        if (webView != null) {
            String debugScript = 
                "try {" +
                "  // Check what's still in localStorage" +
                "  const localStorageData = {};" +
                "  for (let i = 0; i < localStorage.length; i++) {" +
                "    const key = localStorage.key(i);" +
                "    localStorageData[key] = localStorage.getItem(key);" +
                "  }" +
                "  " +
                "  // Check what's still in sessionStorage" +
                "  const sessionStorageData = {};" +
                "  for (let i = 0; i < sessionStorage.length; i++) {" +
                "    const key = sessionStorage.key(i);" +
                "    sessionStorageData[key] = sessionStorage.getItem(key);" +
                "  }" +
                "  " +
                "  // Check cookies" +
                "  const cookieData = document.cookie;" +
                "  " +
                "  // Check global variables" +
                "  const globalVars = {" +
                "    cart: typeof window.cart !== 'undefined' ? window.cart : null," +
                "    user: typeof window.user !== 'undefined' ? window.user : null," +
                "    account: typeof window.account !== 'undefined' ? window.account : null," +
                "    userProfile: typeof window.userProfile !== 'undefined' ? window.userProfile : null" +
                "  };" +
                "  " +
                "  // Log everything" +
                "  AndroidConsole.log('DEBUG_PERSISTENT_DATA: {' +" +
                "    '\"localStorage\": ' + JSON.stringify(localStorageData) + ',' +" +
                "    '\"sessionStorage\": ' + JSON.stringify(sessionStorageData) + ',' +" +
                "    '\"cookies\": \"' + cookieData + '\",' +" +
                "    '\"globalVars\": ' + JSON.stringify(globalVars) +" +
                "  '}');" +
                "} catch(e) {" +
                "  AndroidConsole.log('DEBUG_ERROR: ' + e.message);" +
                "}";
            
            webView.evaluateJavascript(debugScript, null);
        }
    }
    
    /**
     * DEBUG: Check what app-level data persists after clearing
     */
    private void debugCheckAppLevelData() {
        // Logs login state, email and user id, but only whether an access token is present, never
        // its value. Both preference files are listed by key names only.
        Log.d(TAG, "🔍 DEBUGGING: Checking app-level data persistence...");
        
        // Check SessionManager data
        if (sessionManager != null) {
            Log.d(TAG, "📱 SessionManager - isLoggedIn: " + sessionManager.isLoggedIn());
            Log.d(TAG, "📱 SessionManager - userEmail: " + sessionManager.getUserEmail());
            Log.d(TAG, "📱 SessionManager - userId: " + sessionManager.getUserId());
            Log.d(TAG, "📱 SessionManager - accessToken: " + (sessionManager.getAccessToken() != null ? "[PRESENT]" : "[NULL]"));
        }
        
        // Check UserManager data
        Log.d(TAG, "📱 UserManager - isLogin: " + UserManager.isLogin);
        Log.d(TAG, "📱 UserManager - userInfo: " + (UserManager.getUserData() != null ? "[PRESENT]" : "[NULL]"));
        
        // Check SharedPreferences
        if (getContext() != null) {
            SharedPreferences sessionPrefs = getContext().getSharedPreferences("LiveGoodSession", Context.MODE_PRIVATE);
            SharedPreferences vpnPrefs = getContext().getSharedPreferences("VpnConnectionStatus", Context.MODE_PRIVATE);
            
            Log.d(TAG, "📱 LiveGoodSession prefs keys: " + sessionPrefs.getAll().keySet());
            Log.d(TAG, "📱 VpnConnectionStatus prefs keys: " + vpnPrefs.getAll().keySet());
        }
    }
    
    /**
     * Clear WebView session data for user logout:
     * recreate the WebView and remove cookies, history and form data
     */
    public void clearWebViewSession() {
        // Recreates the WebView first, so the history and form-data calls below act on the new
        // instance. The cookie removals are app-wide and asynchronous. Resetting webViewLaunched
        // and subscriptionChecked reopens the early-return gates in step 1 and step 2, so a later
        // VPN success runs the subscription check and step 4 again.
        Log.d(TAG, "🔐 COMPREHENSIVE clearing of WebView session data for logout");
        
        if (webView != null) {
            // Force recreation for absolute account isolation
            recreateWebViewForNewUser();
            
            // Clear WebView storage data
            CookieManager.getInstance().removeAllCookies(null);
            webView.clearHistory();
            
            // Clear cookies (user session data)
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
            
            // Clear form data (saved form inputs, passwords)
            webView.clearFormData();
            
            // Reset WebView state flags
            webViewLaunched = false;
            subscriptionChecked = false;
        }
    }
    
}
