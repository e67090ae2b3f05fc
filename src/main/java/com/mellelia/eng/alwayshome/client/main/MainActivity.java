/*
 * Runs the app's main screen: a fullscreen window holding one VPN fragment, a left drawer menu and
 * a hidden bottom tab bar, with layout and small tweaks picked by ToolUtils flavor checks.
 * onCreate picks the layout and, unless the sharing flavor is active, checks for an app update and
 * calls init(), which builds the header, the fragment, the drawer handlers and the bottom bar;
 * onStart then registers the purchase receiver once. onPause saves a timestamp in the "app_state"
 * preferences, which onResume and onNewIntent read through time gates before asking the fragment
 * to recheck the subscription. onDestroy removes the chat view and the receiver, and stops the VPN
 * only when the activity is really finishing.
 */
package com.mellelia.eng.alwayshome.client.main;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.studio.autoupdate.UpdateApp;
import com.tornevo.service.AppxService;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.base.http.SimpleHttpCallback;
import com.mellelia.eng.alwayshome.base.view.BaseCommonHead;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.activity.HpMainActivity;
import com.mellelia.eng.alwayshome.client.main.home.fragment.SimpleAlwaysOnVpnFragment;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.subscription.activity.AccountActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.ConnectionStatusActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.HelpActivity;
import com.mellelia.eng.alwayshome.client.subscription.activity.SubscriptionActivity;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;
import com.mellelia.eng.alwayshome.client.usage.activity.UsageActivity;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.AboutActivity;
import com.mellelia.eng.alwayshome.client.user.activity.ExcludeAppsActivity;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.user.activity.ReferralActivity;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.mellelia.eng.alwayshome.client.view.ChatView;
import com.mellelia.eng.alwayshome.client.view.HintDialog;
import com.mellelia.eng.alwayshome.sdk.HomingSdk;

import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private static final String TAG = "MainActivity";
    /**
     * Action string used for both the receiver's filter in onStart and the check in
     * MainBroadcastReceiver.onReceive, so a sender must use this exact value.
     */
    public static final String BROADCAST_PURCHASED_SUCCESS = "com.mellelia.eng.alwayshome.autoPurchasedSuccess";
    /**
     * A compile-time constant, so it already holds 0 while the static initializers below call
     * getPageIndex, which returns it for "PAGE_HOME".
     */
    public static final int PAGE_HOME = 0;
    private TextView mInUseDevicesNum;
    private BaseCommonHead mHead;
    private DrawerLayout mDrawerLayout;
    private TextView mUserTv;
    private TextView mLoginBtn;
    private View mNetworkSettingsBtn;
    private View mUsageBtn;
    private View mExcludeAppsBtn;
    private View mReferralsBtn;
    private View mHelpBtn;
    private View mAboutBtn;
    private View mSettingBtn;
    private MainBroadcastReceiver mMainBroadcastReceiver;
    /**
     * Guards registerReceiver and unregisterReceiver so each runs at most once per instance;
     * unregistering a receiver that was never registered throws.
     */
    private boolean mReceiverHasRegister;
    private RadioGroup mBottomBar;
    /**
     * Computed once at class load from the device and flavor checks in getPageIndex, so these
     * indexes need ToolUtils to give stable answers when the class is first touched. A name that a
     * layout does not use gets -1, for example PAGE_SPEED outside the isThunderSurf phone layout.
     */
    public static final int PAGE_PLAN = getPageIndex("PAGE_PLAN");
    public static final int PAGE_SHARE = getPageIndex("PAGE_SHARE");
    public static final int PAGE_SPEED = getPageIndex("PAGE_SPEED");
    /**
     * Static, so its value is shared by every instance and outlives a recreated activity;
     * getCurrentPage exposes it to other classes.
     */
    private static int currentPage = PAGE_HOME;
    /**
     * These three URLs are built from AppConstant when each instance is created and passed as the
     * "url" extra to the referral, exclude-apps and sharing pages.
     */
    private String referralUrl = AppConstant.protoType + AppConstant.host + "/myreferrals/";
    private String settingUrl = AppConstant.protoType + AppConstant.host + "/manage/";
    private String hpPageUrl = AppConstant.protoType + AppConstant.host + "/hpapp_page/";
    private ChatView mChatView = null;
    
    // Reference to the always-on VPN fragment for recheckSubscriptionAfterPayment functionality
    private SimpleAlwaysOnVpnFragment alwaysOnVpnFragment = null;

    /**
     * Points at the live activity from onCreate until the end of onDestroy, and is null outside
     * that span, so a caller must null-check it.
     */
    public static MainActivity instance = null;

    /**
     * Written and read only inside synchronized blocks on mFCM_token_lock, so a write from another
     * thread is visible to a later getFCMToken call; it stays null until setFCMToken runs.
     */
    private static String mFCM_token = null;
    private static Object mFCM_token_lock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window flag plus the immersive-sticky UI flags hide both the status bar and the
        // navigation bar; the LAYOUT_* flags keep the content size fixed when the bars show for a
        // moment after a swipe.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Set before setContentView so that code reached while the layout inflates already finds
        // the instance.
        instance = this;

        if (ToolUtils.isThunderSurf()) {
            setContentView(R.layout.activity_main_ts);
        } else {
            setContentView(R.layout.activity_main);
        }
        // Portrait is locked only on phone-type devices; TV and S905 boxes keep the orientation
        // the system gives them.
        if (!ToolUtils.isTelevision() && !ToolUtils.isS905()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // 1. check version
        if (!ToolUtils.isSharingHp()) {
            updateApp();
            // 2. init ui
            init();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "=== onResume() called - checking for payment completion ===");
        
        // Runs on every resume in the sharing flavor: the stored host list is reset to an empty
        // string and HpMainActivity is started again with hpPageUrl.
        if (ToolUtils.isSharingHp()) {
            PreferencesUtils.putString(
                    AlwayshomeApplication.getInstance(), R.string.host_list,
                    "");
            Intent intent = new Intent(this,
                    HpMainActivity.class);
            intent.putExtra("url", hpPageUrl);
            startActivity(intent);
        }
        // mBottomBar is only set by init(), so this branch relies on the isThunderSurf flavor not
        // also being the sharing flavor.
        if (ToolUtils.isThunderSurf()) {
            if (mBottomBar.getCheckedRadioButtonId() == R.id.home){
                currentPage = PAGE_HOME;
            }
        }
        super.onResume();
        // Called after super.onResume so the drawer header shows the session state, which may have
        // changed while another screen was in front.
        updateMenuUserInfo();

        // Check for payment completion when app resumes
        checkPaymentCompletionOnResume();

        if (UserManager.isLogin) {
            // VPN maintenance is now handled by SimpleAlwaysOnVpnFragment
            Log.d(TAG, "onResume: User logged in - SimpleAlwaysOnVpnFragment will handle VPN");
        }else {
            Log.d(TAG, "User not logged in");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "=== onNewIntent() called - payment return handling ===");
        
        // setIntent replaces the stored intent so a later getIntent() sees the payment-return data
        // rather than the launch intent.
        setIntent(intent);
        
        // Check if this is a payment return
        handlePaymentReturnIntent(intent);
    }

    /**
     * Check for payment completion when the Activity resumes
     * This handles the case where the app was killed/destroyed and recreated during payment
     */
    private void checkPaymentCompletionOnResume() {
        try {
            // Only for LiveGood flavor
            if (!ToolUtils.isLiveGood()) {
                return;
            }

            long currentTime = System.currentTimeMillis();
            // last_pause_time is written by onPause in the same "app_state" file, so this only
            // means something after at least one pause.
            long lastPauseTime = getSharedPreferences("app_state", MODE_PRIVATE).getLong("last_pause_time", 0);
            
            // Skip if the app was paused only briefly
            if (lastPauseTime > 0 && (currentTime - lastPauseTime) < 5000) {
                Log.d(TAG, "\ud83d\udeab App was only backgrounded briefly (" + (currentTime - lastPauseTime) + "ms) - skipping payment recheck");
                return;
            }

            // Only trigger recheck if enough time has passed since last recheck (prevent rapid calls)
            long lastRecheckTime = getSharedPreferences("app_state", MODE_PRIVATE).getLong("last_payment_recheck", 0);
            
            if (currentTime - lastRecheckTime < 30000) { // 30 seconds minimum interval
                Log.d(TAG, "\ud83d\udeab Payment recheck was done recently (" + ((currentTime - lastRecheckTime) / 1000) + "s ago) - skipping");
                return;
            }

            Log.d(TAG, "\ud83d\udd04 App was backgrounded for " + ((currentTime - lastPauseTime) / 1000) + "s - checking payment completion...");
            
            // Update last recheck time
            getSharedPreferences("app_state", MODE_PRIVATE)
                    .edit()
                    .putLong("last_payment_recheck", currentTime)
                    .apply();

            // Trigger subscription recheck through VPN fragment
            if (alwaysOnVpnFragment != null) {
                Log.d(TAG, "\u2705 Found SimpleAlwaysOnVpnFragment - requesting subscription recheck");
                alwaysOnVpnFragment.recheckSubscriptionAfterPayment();
            } else {
                Log.d(TAG, "\u274c SimpleAlwaysOnVpnFragment not available");
            }

        } catch (Exception e) {
            // Any failure is only logged; the resume goes on without a recheck.
            Log.e(TAG, "Error checking payment completion: " + e.getMessage());
        }
    }

    /**
     * Handle payment return intent
     */
    private void handlePaymentReturnIntent(Intent intent) {
        if (intent == null) return;

        try {
            String action = intent.getAction();
            String data = intent.getDataString();
            
            Log.d(TAG, "\ud83d\udd17 Handling payment return - Action: " + action + ", Data: " + data);
            
            // Check if this looks like a payment return
            if (data != null && (data.contains("payment") || data.contains("alipay") || data.contains("success"))) {
                Log.d(TAG, "\ud83d\udcb0 Payment-related intent detected - triggering subscription recheck");
                // Trigger the recheck since this looks like a payment return
                checkPaymentCompletionOnResume();
            }

        } catch (Exception e) {
            Log.e(TAG, "Error handling payment return intent: " + e.getMessage());
        }
    }

    /**
     * Maps a page name to its tab position for the current device. Traced: non-TV isThunderSurf
     * gives PLAN=1, SPEED=2, SHARE=-1; other non-TV layouts give PLAN=1, SHARE=2, SPEED=-1; TV
     * gives SHARE=1 and -1 for both PLAN and SPEED. HOME is 0 in every case.
     */
    private static int getPageIndex(String page) {
        if (!ToolUtils.isTelevision()) {
            if (ToolUtils.isThunderSurf()) {
                switch (page) {
                    case "PAGE_HOME":
                        return PAGE_HOME;
                    case "PAGE_PLAN":
                        return 1;
                    case "PAGE_SPEED":
                        return 2;
                    default:
                        return -1;
                }
            } else {
                switch (page) {
                    case "PAGE_HOME":
                        return PAGE_HOME;
                    case "PAGE_PLAN":
                        return 1;
                    case "PAGE_SHARE":
                        return 2;
                    default:
                        return -1;
                }
            }
        } else {
            switch (page) {
                case "PAGE_HOME":
                    return PAGE_HOME;
                case "PAGE_SHARE":
                    return 1;
                default:
                    return -1;
            }
        }
    }

    public static int getCurrentPage() {
        return currentPage;
    }

    /**
     * Runs the update check from onCreate with the application context, so the updater does not
     * hold on to this activity.
     */
    private void updateApp() {
        UpdateApp updateApp = UpdateApp.getInstance(getApplicationContext());
        updateApp.init();
        updateApp.check();
    }

    /**
     * Static so the token can be stored before any MainActivity exists; the log line runs outside
     * the lock and may interleave with another thread's write.
     */
    public static void setFCMToken(String token) {
        synchronized (mFCM_token_lock) {
            mFCM_token = token;
        }
        Log.d(TAG, "setFCMToken: " + token);
    }

    public static String getFCMToken() {
        synchronized (mFCM_token_lock) {
            return mFCM_token;
        }
    }

    /**
     * Must run after setContentView, since every field it sets comes from findViewById; the other
     * methods that use these views depend on it having run.
     */
    public void init() {
        mDrawerLayout = findViewById(R.id.root);
        mMainBroadcastReceiver = new MainBroadcastReceiver();

        // 1. init head
        mHead = findViewById(R.id.common_head);
        mHead.setTitle(getResources().getString(R.string.app_name));
        mHead.setVisibility(View.GONE);
        // The header is hidden, but its left button still opens the drawer if the header is shown
        // later; any exception from openDrawer is only printed.
        mHead.init(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, R.drawable.ic_menu);

        // 2. Initialize main fragment - Simple Always-On VPN
        alwaysOnVpnFragment = new SimpleAlwaysOnVpnFragment();
        // replace, not add, so a second init() swaps in a new fragment instead of stacking two;
        // the field keeps the newest one for the payment recheck and logout paths.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, alwaysOnVpnFragment)
                .commit();

        // 3. init left drawer - always initialize user info and menu handlers
        setupMenuClickHandlers();
        
        // 4. init bottom bar (hidden)
        mBottomBar = findViewById(R.id.bottom_bar);
        // The bar stays hidden but keeps its listener. Checking a tab by code, for example from
        // showPlanDialog or Back, still fires onCheckedChanged.
        mBottomBar.setOnCheckedChangeListener(this);
        mBottomBar.setVisibility(View.GONE);

        // The isThunderSurf flavor swaps the tab icons and text colors, turns the share tab into a
        // speed-test tab, and gives the header a back button that this activity handles in onClick
        // under R.id.back.
        if (ToolUtils.isThunderSurf()) {
            RadioButton shareButton = findViewById(R.id.share);
            Drawable speedIcon = getResources().getDrawable(R.drawable.selector_tab_speed_ts);
            shareButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null,speedIcon,null,null);
            RadioButton homeButton = findViewById(R.id.home);
            Drawable homeIcon = getResources().getDrawable(R.drawable.selector_tab_home_ts);
            homeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null,homeIcon,null,null);
            RadioButton plansButton = findViewById(R.id.plans);
            Drawable planIcon = getResources().getDrawable(R.drawable.selector_tab_plan_ts);
            plansButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null,planIcon,null,null);
            shareButton.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_bottom_textview_color_ts));
            homeButton.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_bottom_textview_color_ts));
            plansButton.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_bottom_textview_color_ts));
            shareButton.setText("Speed Test");

            if (mHead != null) {
                mHead.setTitleColor(Color.BLACK);
                mHead.setTitle("ThunderSurf VPN");
                mHead.setLeftBtnImage(R.drawable.ic_menu_ts);
                ImageView backBtn  = mHead.findViewById(R.id.back);
                if (backBtn != null) {
                    backBtn.setOnClickListener(this);
                    backBtn.setVisibility(View.INVISIBLE);
                }
            }
            View leftDrawer = mDrawerLayout.findViewById(R.id.left_drawer);
            if (leftDrawer != null) {
                leftDrawer.setBackgroundColor(getResources().getColor(R.color.common_blue_ts));
            }
            View logout = mDrawerLayout.findViewById(R.id.login);
            if (logout != null) {
                logout.setBackgroundColor(getResources().getColor(R.color.red));
            }

            // The chat view created here is the only one removed from the WindowManager in
            // onDestroy; other flavors leave mChatView null.
            mChatView = new ChatView(this);
        }
        // The isRocket flavor hides the share tab, the menu layout and the bottom bar; the
        // exclude-apps page can then only be reached through the tap sequence below.
        if (ToolUtils.isRocket()) {
            View shareView = findViewById(R.id.share);
            if (shareView != null) {
                shareView.setVisibility(View.GONE);
            }
            View menuLayoutView = findViewById(R.id.menu_layout);
            if (menuLayoutView != null) {
                menuLayoutView.setVisibility(View.GONE);
            }
            if (mBottomBar != null) {
                mBottomBar.setVisibility(View.GONE);
            }
            View hideDoorView = findViewById(R.id.hide_door);
            if (hideDoorView != null) {
                // Hidden shortcut: more than five taps within a second opens the exclude-apps page
                hideDoorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Traced: the first tap saves stamp; the sixth tap makes times 6, resets
                        // it to 0 and opens the page only if under 1000 ms have passed since
                        // stamp. If the sixth tap comes at 1200 ms nothing opens and the next tap
                        // starts a new sequence.
                        if ( times == 0)
                            stamp = System.currentTimeMillis();
                        times++;
                        if (times > 5) {
                            times = 0;
                            if (System.currentTimeMillis() - stamp < 1000) {
                                Intent excludeAppsIntent = new Intent(MainActivity.this, ExcludeAppsActivity.class);
                                startActivity(excludeAppsIntent);
                            }
                        }

                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        // The receiver is registered at most once per instance, even though onStart runs on every
        // return to the foreground. It is unregistered only in onDestroy. Without init() (sharing
        // flavor) there is no receiver.
        if (!mReceiverHasRegister && mMainBroadcastReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(MainActivity.BROADCAST_PURCHASED_SUCCESS);
            registerReceiver(mMainBroadcastReceiver, intentFilter);
            mReceiverHasRegister = true;
        }
        // Registration happens before super.onStart, so a purchase broadcast sent while the
        // activity becomes visible is already received.
        super.onStart();
    }

    @Override
    protected void onPause() {
        // The timestamp is written on every pause, including short trips to another screen of this
        // app, and is read by checkPaymentCompletionOnResume.
        super.onPause();
        Log.d(TAG, "=== onPause() called ===");
        
        // Record pause time for payment completion tracking
        getSharedPreferences("app_state", MODE_PRIVATE)
                .edit()
                .putLong("last_pause_time", System.currentTimeMillis())
                .apply();
    }

    @Override
    protected void onDestroy() {
        // removeViewImmediate detaches the overlay at once, before the activity's window goes
        // away.
        if (null != mChatView) {
            WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
            wm.removeViewImmediate(mChatView);
        }
        if (mReceiverHasRegister) {
            unregisterReceiver(mMainBroadcastReceiver);
            mReceiverHasRegister = false;
        }
        // Stop the VPN when the activity is really finishing
        try {
            Log.d(TAG, "MainActivity destroyed - checking if this is app exit or memory management");

            // Check if this is an actual app exit or just memory management
            boolean isAppFinishing = this.isFinishing();
            // A finishing activity that is also changing configuration is being recreated, so that
            // case keeps the VPN running.
            boolean isChangingConfigurations = this.isChangingConfigurations();
            
            Log.d(TAG, "MainActivity destroy context - isFinishing: " + isAppFinishing + ", isChangingConfigurations: " + isChangingConfigurations);
            
            // Only stop VPN if the app is actually finishing (not just memory management)
            if (isAppFinishing && !isChangingConfigurations) {
                Log.d(TAG, "App is truly finishing - stopping VPN and sending disconnect event");
                
                // Send LiveGood disconnect event if user is logged in
                try {
                    if (UserManager.isLogin) {
                        // Reads the username and device identifier for the disconnect event; an
                        // exception here (for example missing user data) is caught below and the
                        // VPN is still stopped.
                        String username = UserManager.getUserData().user.username;
                        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(this);
                        // enqueue sends the event asynchronously and the callback ignores the
                        // response, so the VPN stop below never waits for the server.
                        HttpExcutor.getInstance().getUserSerivces().use_vpn_event("disconnect", "0", "0", "LiveGood", username, deviceInfo.DeviceIdentifier)
                                .enqueue(new SimpleHttpCallback<BaseHttpResponse>() {
                                    @Override
                                    public void onSuccess(retrofit2.Call<BaseHttpResponse> call, retrofit2.Response<BaseHttpResponse> response) {
                                    }
                                });
                        Log.d(TAG, "Sent VPN disconnect event from MainActivity");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error sending disconnect event from MainActivity: " + e.getMessage());
                }
                
                // Reached only when the activity finishes for good; Back does not get here because
                // onKeyDown moves the task to the back instead of finishing.
                HomingSdk.stopVPN();
            } else {
                Log.d(TAG, "MainActivity destroyed for memory management during payment - keeping VPN running");
            }
                
        } catch (Exception e) {
            Log.e(TAG, "Error in MainActivity destroy VPN handling: " + e.getMessage());
        }

        super.onDestroy();
        // Cleared after super.onDestroy, so instance can still be read while the superclass tears
        // down.
        instance = null;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // On restore, onRestoreInstanceState sets UserManager.isLogin back to this.
        outState.putBoolean("islogin", UserManager.isLogin);
    }

    @Override
    public void onClick(View v) {
        // Serves the clickable views that use this activity as their listener; each drawer item
        // closes the drawer before moving on, so the drawer is shut when the user comes back.
        switch (v.getId()) {
            case R.id.about:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                PageUtil.gotoActivity(this, AboutActivity.class);
                break;
            case R.id.back:
                // Checking the home radio button fires onCheckedChanged through the listener set
                // in init(); the back button is then hidden because the home tab needs no back
                // action.
                if (ToolUtils.isThunderSurf()) {
                    if (currentPage == PAGE_PLAN || currentPage == PAGE_SPEED) {
                        RadioButton homeButton = findViewById(R.id.home);
                        homeButton.setChecked(true);
                        ImageView backBtn  = mHead.findViewById(R.id.back);
                        backBtn.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.exclude_apps:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                Intent excludeAppsIntent = new Intent(MainActivity.this, ExcludeAppsActivity.class);
                excludeAppsIntent.putExtra("url", settingUrl);
                startActivity(excludeAppsIntent);
                break;
            case R.id.login:
                // Login and logout share one button: it opens LoginActivity when logged out and
                // logs out through UserHttpManager when logged in.
                if (!UserManager.isLogin) {
                    PageUtil.gotoActivity(MainActivity.this, LoginActivity.class, false);
                } else {
                    UserHttpManager.getInstance().logout(MainActivity.this);
                }
                break;
            case R.id.network_settings:
                Intent settingsIntent = new Intent();
                settingsIntent.setAction(Intent.ACTION_MAIN);
                // Opens the system Settings main screen by its explicit component name instead of
                // an intent action.
                settingsIntent.setComponent(new ComponentName(
                        "com.android.settings",
                        "com.android.settings.Settings"));
                startActivity(settingsIntent);
                break;
            case R.id.referrals:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                Intent intent = new Intent(this,
                        ReferralActivity.class);
                intent.putExtra("url", referralUrl);
                startActivity(intent);

                break;
            case R.id.usage:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                PageUtil.gotoActivity(this,
                        UsageActivity.class);
                break;
            case R.id.help:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                PageUtil.gotoActivity(this, HelpActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * login first is for default.
     */
    public void refreshLoginStatus() {
        if (ToolUtils.isThunderSurf()) {
            if (UserManager.isLogin) {
                DeviceInfo di = DeviceInfo.getDeviceInfo(this);
                if (UserManager.getUserData().user.username.contains(di.getTrialUserEmail().toLowerCase())) {
                    mUserTv.setText("trial user");
                    mLoginBtn.setText("Sign in");
                } else {
                    mUserTv.setText(UserManager.getUserData().user.username);
                    mLoginBtn.setText("Sign out");
                }
            } else {
                mUserTv.setText("Sign in please.");
                mLoginBtn.setText("Sign in");
            }
        } else {
            if (UserManager.isLogin) {
                mUserTv.setText(UserManager.getUserData().user.username);
                mLoginBtn.setText("Logout");
            } else {
                mUserTv.setText("Login please.");
                mLoginBtn.setText("Login");
            }
        }
    }

    /**
     *
     * @param currNum the inuse vpn devices
     * @param maxNum the max can use vpn devices
     */
    public void refreshInUseDevices(int currNum, int maxNum) {
        // Clamps the shown count to the maximum, so inputs of 7 and 5 display "InUse
        // Devices(5/5)".
        if (currNum > maxNum)
            currNum = maxNum;
        mInUseDevicesNum.setText("InUse Devices("+ currNum + "/" + maxNum + ")");
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId){

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This overwrites the process-wide login flag with the saved value.
        UserManager.isLogin = savedInstanceState.getBoolean("islogin");
    }

    /**
     * Registered in onStart and unregistered in onDestroy. On a purchase broadcast in the
     * isThunderSurf flavor it switches back to the home tab when the plan or speed page is
     * current, the same way the header back button does.
     */
    private class MainBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any exception, such as a null action, is caught and printed, so a malformed
                // broadcast cannot crash the activity.
                if (intent.getAction().equals(MainActivity.BROADCAST_PURCHASED_SUCCESS)) {
                    if (ToolUtils.isThunderSurf()) {
                        if (currentPage == PAGE_PLAN || currentPage == PAGE_SPEED) {
                            RadioButton homeButton = findViewById(R.id.home);
                            homeButton.setChecked(true);
                            ImageView backBtn  = mHead.findViewById(R.id.back);
                            backBtn.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // D-pad left and right open and close the drawer for remote-control use; they fall
            // through to super.onKeyDown, so the default key handling still runs.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mDrawerLayout.openDrawer(Gravity.LEFT);
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back sends the whole task to the background and consumes the key; the activity
                // is not finished, so onDestroy's VPN stop does not run.
                moveTaskToBack(true);
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    public void openDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results also go to HomingSdk, so any activity the SDK started from this screen can
        // deliver its result to the SDK.
        HomingSdk.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * State for the isRocket tap sequence in init(): stamp is the time of the first tap and times
     * counts taps since then.
     */
    long stamp;
    int times;

    /**
     * Touching outside the dialog does not close it, so the user has to press its button; on
     * non-TV devices that button also checks the plans tab before dismissing.
     */
    public void showPlanDialog(String title, String content) {
        final HintDialog planDialog = new HintDialog(MainActivity.this);
        planDialog.setTitle(title);
        planDialog.setContent(content);
        planDialog.setCanceledOnTouchOutside(false);
        planDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ToolUtils.isTelevision()) {
                    mBottomBar.check(R.id.plans);
                }
                planDialog.dismiss();
            }
        });
        planDialog.show();
    }

    private void stopVpnService() {
        try {
            // Does nothing unless a user is logged in and the SDK reports a working VPN, so
            // calling it twice stops the VPN only once.
            if (UserManager.isLogin && HomingSdk.isVpnWorking()) {
                Log.d(TAG, "Stopping VPN service for background");
                HomingSdk.stopVPN();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error stopping VPN service: " + e.getMessage());
        }
    }
    
    private void restartVpnService() {
        try {
            if (UserManager.isLogin && !HomingSdk.isVpnWorking()) {
                Log.d(TAG, "Restarting VPN service for foreground");
                // Initialize SDK first, then start VPN
                HomingSdk.init(getApplicationContext());
                HomingSdk.startVPN();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error restarting VPN service: " + e.getMessage());
        }
    }
    
    /**
     * A process importance of IMPORTANCE_SERVICE (300) or higher counts as background; for example
     * VISIBLE (200) returns false and SERVICE (300) returns true. If no matching process is found
     * or any exception is thrown, it returns true.
     */
    private boolean isAppTrulyInBackground() {
        try {
            // Check if our app is in foreground using ActivityManager
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(getPackageName())) {
                    // If our app process is not in foreground, it's in background
                    boolean isInBackground = (appProcess.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE);
                    Log.d(TAG, "App process importance: " + appProcess.importance + " (FOREGROUND=100, VISIBLE=200, SERVICE=300, BACKGROUND=400), isInBackground: " + isInBackground);
                    return isInBackground;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking app background status: " + e.getMessage());
        }
        
        // Default to background if we can't determine
        return true;
    }
    
    private boolean isVpnServiceRunning() {
        // Check if VPN service is currently running
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for up to Integer.MAX_VALUE entries and matches on the exact class name of
        // AppxService, so a service with any other class name is never counted.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AppxService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    // ===== Menu Navigation System =====
    
    private void setupMenuClickHandlers() {
        try {
            // Update user info in menu header
            updateMenuUserInfo();
            
            // Home menu item - simple close drawer since we're already on home
            View menuHome = findViewById(R.id.menu_home);
            if (menuHome != null) {
                menuHome.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                        Toast.makeText(MainActivity.this, "Already on Home", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            
            // Connection Status menu item
            View menuConnection = findViewById(R.id.menu_connection_status);
            if (menuConnection != null) {
                menuConnection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                        Intent intent = new Intent(MainActivity.this, ConnectionStatusActivity.class);
                        startActivity(intent);
                    }
                });
            }
            
            // Subscription menu item
            View menuSubscription = findViewById(R.id.menu_subscription);
            if (menuSubscription != null) {
                menuSubscription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                        Intent intent = new Intent(MainActivity.this, SubscriptionActivity.class);
                        startActivity(intent);
                    }
                });
            }
            
            // Account Details menu item
            View menuAccount = findViewById(R.id.menu_account);
            if (menuAccount != null) {
                menuAccount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                        Intent intent = new Intent(MainActivity.this, AccountActivity.class);
                        startActivity(intent);
                    }
                });
            }
            
            // About menu item
            View menuAbout = findViewById(R.id.menu_about);
            if (menuAbout != null) {
                menuAbout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                        PageUtil.gotoActivity(MainActivity.this, AboutActivity.class);
                    }
                });
            }
            
            // Logout menu item
            View menuLogout = findViewById(R.id.menu_logout);
            if (menuLogout != null) {
                menuLogout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                        
                        // Clear all user session data
                        SessionManager sessionManager = new SessionManager(MainActivity.this);
                        // The session is cleared first so that updateMenuUserInfo, called next,
                        // already reads the logged-out state.
                        sessionManager.logout();
                        
                        // Update UI
                        updateMenuUserInfo();
                        
                        // The toast only appears when the VPN fragment exists; the logout itself
                        // happens either way.
                        if (alwaysOnVpnFragment != null) {
                            // Show message to user
                            Toast.makeText(MainActivity.this, "Logged out of LiveGood", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error setting up menu click handlers: " + e.getMessage());
        }
    }
    
    /**
     * A new SessionManager is made on each call, so the header always reflects the stored session.
     * A logged-in session with a null or empty email shows the generic "LiveGood User" label, and
     * no session shows the not-logged-in text.
     */
    private void updateMenuUserInfo() {
        try {
            TextView userEmail = findViewById(R.id.user_email);
            SessionManager sessionManager = new SessionManager(this);
            
            if (userEmail != null) {
                if (sessionManager.isLoggedIn()) {
                    String liveGoodEmail = sessionManager.getUserEmail();
                    if (liveGoodEmail != null && !liveGoodEmail.isEmpty()) {
                        userEmail.setText(liveGoodEmail);
                    } else {
                        userEmail.setText("LiveGood User");
                    }
                } else {
                    userEmail.setText("Not logged in to LiveGood");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating menu user info: " + e.getMessage());
        }
    }
    
    /**
     * Returns the field set in init(), so it is null until init() runs, and always null in the
     * sharing flavor.
     */
    private Fragment getCurrentFragment() {
        // Return the main always-on VPN fragment
        return alwaysOnVpnFragment;
    }

}
