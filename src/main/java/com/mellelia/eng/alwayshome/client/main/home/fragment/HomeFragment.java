/*
 * Runs the home screen of a VPN client: a tap on the circular or wave control, or a simulated tap
 * two seconds after start, checks the account's plan, asks the server for user and device data,
 * gets the system VPN consent and then starts AppxService, while an animation, a connection clock
 * and a traffic counter show progress. Broadcasts taken by the inner receiver move the shared
 * static mStatus to WORKING and finish the animation; a 70-second timer reverts the start if no
 * such notice arrives. A background thread started in onCreate compares the service process with
 * mStatus every second and relaunches or closes it. init(), called from onActivityCreated, must
 * run before the receiver, the click handlers or refreshLoginStatus touch the views, and onDestroy
 * stops the thread, the clock, the login timer and the receiver. Plan expiry, free-hour offers and
 * login state are fetched over HTTP and shown in dialogs and text fields.
 */
package com.mellelia.eng.alwayshome.client.main.home.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tornevo.service.AppxBroadcast;
import com.tornevo.service.AppxService;
import com.gelitenight.waveview.library.WaveView;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.base.view.BaseFragment;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.main.service.BootService;
import com.mellelia.eng.alwayshome.client.model.DayFreePlan;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.model.UserConfigurationInfo;
import com.mellelia.eng.alwayshome.client.model.user.UserDetail;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.user.activity.LoginActivity;
import com.mellelia.eng.alwayshome.client.user.activity.RegisterActivity;
import com.mellelia.eng.alwayshome.client.user.service.UserHttpManager;
import com.mellelia.eng.alwayshome.client.utils.DialogUtil;
import com.mellelia.eng.alwayshome.client.utils.PageUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ThreadUtil;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.mellelia.eng.alwayshome.client.view.AnimationHelper;
import com.mellelia.eng.alwayshome.client.view.CircularProgressView;
import com.mellelia.eng.alwayshome.client.view.ContinueCancelDialog;
import com.mellelia.eng.alwayshome.client.view.HintDialog;
import com.mellelia.eng.alwayshome.client.view.InAppMessageDialog;
import com.mellelia.eng.alwayshome.client.view.OKCancelDialog;
import com.mellelia.eng.alwayshome.client.webview.WebViewActivity;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Response;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The activity kept here is the one whose plans radio button the expiry and purchase dialogs
     * check to switch to the plans tab, so it must be set before any of those dialogs is answered.
     */
    public void setMainActivity(Activity mActivity){
        mMainActivity = mActivity;
    }
    /**
     * Read once in init(), so it affects the time-limit text only if set before onActivityCreated;
     * the circular variant hides that text whatever this value is.
     */
    public void setTimeLimitVisible(boolean visible){
        mTimeLimitVisible = visible;
    }
    private final static String TAG = "AlwayshomeHomeFragment";
    /**
     * Title and body texts for the no-plan and expired-plan dialogs shown through
     * MainActivity.showPlanDialog by the boot start path; GETPLAN is also the body of the expired
     * dialog in startVPN.
     */
    private final static String EXPIRED = "Expired Plan";
    private final static String GETPLAN = "Your subscription plan has expired. Please purchase a plan to continue.";
    private final static String NOPLan = "No Plan";
    private final static String NEWPLAN = "There is no subscription plan. Please purchase a plan or try the free trial plan to continue.";
    /**
     * Static, so the debug uptime clock keeps counting from the first init across fragment
     * recreation instead of restarting at zero.
     */
    private static long mAppStartTime = 0;
    /**
     * State shared by the UI code, the watchdog thread and the timeout handler, static so it
     * survives recreation. Usual path: CLOSE (0), STARTUP_PREPARE (4) in startVPN, STARTUP_BEGIN
     * (5) when the service is launched, WORKING (6) on the TUN or NATT notice, RESTART (7) while
     * the watchdog relaunches; STARTUP_PREPARE_FROM_BOOT (3) marks a boot start.
     * onViewStateRestored tests 6 to 7 as a numeric range, so WORKING and RESTART must stay
     * adjacent.
     */
    private static int mStatus = HomeFragment.STATUS_APPX_CLOSE;
    private final static int STATUS_APPX_CLOSE = 0;
    private final static int STATUS_STARTUP_PREPARE_FROM_BOOT = 3;
    private final static int STATUS_APPX_STARTUP_PREPARE = 4;
    private final static int STATUS_APPX_STARTUP_BEGIN = 5;
    private final static int STATUS_APPX_WORKING = 6;
    private final static int STATUS_APPX_RESTART = 7;
    /**
     * Holds the watchdog thread of the latest onCreate; onDestroy interrupts whatever thread is
     * stored here at that moment.
     */
    private static Thread mThread = null;
    /**
     * Set on the TUN or NATT notice and cleared when the service ends outside WORKING or RESTART;
     * while it is set, the watchdog counts seconds in which the service process is missing.
     * isVpnTimeoutStart marks that this count has begun, and only the next TUN or NATT notice
     * clears it.
     */
    private static boolean isVpnStartComplete = false;
    private static boolean isVpnTimeoutStart = false;
    /**
     * Fixed false here; when true, init moves the timer text up and shows an uptime clock in
     * mAppTimerTv, which is otherwise hidden.
     */
    private static boolean isDebug = false;
    /**
     * Seconds counter for the watchdog's missing-process check, starting at 1; a relaunch fires
     * each time it reaches a multiple of 180, then it restarts at 1.
     */
    private static long timeoutTimes = 0;
    /**
     * Set when a tap in the circular variant starts a connection, including the simulated tap of
     * auto-connect, and consumed by the next TUN or NATT notice, so one connect event is reported
     * per tap rather than one per watchdog relaunch.
     */
    private static boolean clickStart = false;
    private AnimationHelper mAnimHelper = null;
    private Timer tTimer = null;
    private TimerTask mTask = null;
    private View mView;
    private TextView mTimerTv;
    private TextView mCurrentPlanNameTv;
    private TextView mTimerLimitTv;
    private TextView mAppTimerTv;
    private TextView mTraffic;
    /**
     * Baseline of getTraffic() taken when a connection completes; setTrafficData subtracts it so
     * the shown MB figure starts at zero for each connection. Saved and restored with the instance
     * state.
     */
    private float traffic1;
    /**
     * Holds the last formatted traffic figure as text, not an Android Context.
     */
    private String mContext = null;
    private String username;
    /**
     * Periodic login-state timer of the circular variant; each init() replaces it and onDestroy
     * cancels it.
     */
    private Timer refreshStatus;
    private boolean mIsHomeproxy = false;
    private Activity mMainActivity = null;
    private boolean mTimeLimitVisible = true;
    private HintDialog mErrDialog;
    ContinueCancelDialog mCcDialog;
    /**
     * traffic_r and traffic_w are the received and sent amounts since the connection began,
     * recomputed each second by setTrafficData and reported by stop_vpn_event; traffic_r1 and
     * traffic_w1 are the baselines saveTrafficInfo takes at connection start. All four use the
     * same division by 2.6 as getTraffic.
     */
    private static long traffic_r = 0;
    private static long traffic_w = 0;
    private static long traffic_r1 = 0;
    private static long traffic_w1 = 0;
    /**
     * Retry counters for the server requests of matching names. Each method sends only while its
     * counter is at most 2 and increments it after queueing, and each transport failure calls the
     * method again, so one request is sent at most three times: counts 0, 1 and 2 send, 3 stops.
     * The start and stop counters are reset to 0 before each connect or disconnect report;
     * useDayFree_count is reset nowhere in this class, so it allows three sends per fragment
     * instance.
     */
    private int useDayFree_count = 0;
    private int upload_fcm_key_event_count = 0;
    private int start_vpn_event_count = 0;
    private int stop_vpn_event_count = 0;

    /**
     * Handles three actions: the service's status channel, whose APPXLIB extra is parsed into an
     * AppxBroadcast, the service-end notice, and the login-state change that the refreshStatus
     * timer sends. Any exception is printed and that broadcast is dropped.
     */
    private class AppxBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // A null action throws here and ends in the catch below, so such a broadcast is
                // ignored.
                if (action.equals("com.mellelia.eng.alwayshome.autoAppX.Broadcast")) {
                    String actionStyle = intent.getStringExtra("APPXLIB");
                    // Parsed anew for each broadcast; a result whose valid flag is false is
                    // ignored.
                    mBroadcast = new AppxBroadcast(actionStyle);
                    if (mBroadcast.valid) {
                        if (mBroadcast.type == AppxBroadcast.ACK) {
                            if (mBroadcast.cmd == AppxBroadcast.ACK_Login) {
                                if (mBroadcast.ret != AppxBroadcast.ACK_Ok && mBroadcast.ret != AppxBroadcast.ACK_Fail) {
                                }
                            }
                        }
                        else if (mBroadcast.type == AppxBroadcast.NOTIFY) {
                            if (mBroadcast.cmd == AppxBroadcast.NOTIFY_CS_Disconnect) {

                            }
                            else if (mBroadcast.cmd == AppxBroadcast.NOTIFY_CS_Connect) {

                            }
                            else if (mBroadcast.cmd == AppxBroadcast.NOTIFY_NA_Connect) {
                            }
                            else if (mBroadcast.cmd == AppxBroadcast.NOTIFY_TUN_Start || mBroadcast.cmd == AppxBroadcast.NOTIFY_NATT) {
                                // TUN-Start and NATT-Start both mean the service is up; NATT also marks the
                                // connection as home-proxy, as set below.
                                isVpnStartComplete = true;
                                isVpnTimeoutStart = false;
                                mStatus = STATUS_APPX_WORKING;
                                // complete() is skipped when the animation is already in its
                                // connected state (COMPLETE), so a repeated notice does not restart the
                                // completion.
                                if (mAnimHelper.getStatus() != AnimationHelper.COMPLETE)
                                {
                                    mAnimHelper.complete();
                                }
                                // Cancels the 70-second startup timeout so its error dialog does
                                // not appear once the tunnel is up.
                                stopTimer();
                                // Automatically open livegood.com webview after VPN connection is established
                                ThreadUtil.getUiHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        openLiveGoodWebView();
                                    }
                                }, 3000); // Delay 3 seconds
                                // Only a tap-started connection reports a connect event, and the
                                // counter reset gives that report its three attempts.
                                if(clickStart)
                                {
                                    start_vpn_event_count = 0;
                                    start_vpn_event();
                                    clickStart = false;
                                }
                                mIsHomeproxy = mBroadcast.cmd == AppxBroadcast.NOTIFY_NATT;

                                UserHttpManager.log_receiver(username, "Service start complete");

                            }
                            else if (mBroadcast.cmd == AppxBroadcast.NOTIFY_CMD_Offline) {
                                // Only the status changes here; while the process still runs, the
                                // watchdog then sends a close broadcast each second, and the later
                                // service-end notice finds CLOSE and calls revert().
                                mStatus = STATUS_APPX_CLOSE;
                            }
                            else if (mBroadcast.cmd == AppxBroadcast.NOTIFY_LOG) {
                                UserHttpManager.log_receiver(username, mBroadcast.info);
                            }
                        }
                    }
                }
                else if (action.equals("appx_notify_service_end")) {
                    // An end while starting or closed resets the UI through revert(). An end
                    // during WORKING or RESTART is taken as an unexpected exit: the status is set
                    // to WORKING so the watchdog's next tick sees WORKING without a running
                    // process and calls restartVPN again.
                    if ((STATUS_APPX_WORKING != mStatus) && (STATUS_APPX_RESTART != mStatus))
                    {
                        UserHttpManager.log_receiver(username, "Service end " + mStatus);
                        isVpnStartComplete = false;
                        revert();
                    }
                    else {
                        mStatus = STATUS_APPX_WORKING;
                    }
                }
                else if (action.equals("ahm_login_state_change")) {
                    // Both refreshes run only while MainActivity exists, since refreshLoginStatus
                    // reports device counts and opens dialogs through MainActivity.instance.
                    if (MainActivity.instance != null) {
                        MainActivity.instance.refreshLoginStatus();
                        refreshLoginStatus();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private AppxBroadcast mBroadcast;
    private AppxBroadcastReceiver mAppxTunStartReceiver;
    private boolean mReceiverHasRegister;

    /***
     * 加速中会一直刷新时长显示，这是相应的Runnable对象
     */
    Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Elapsed time since mStartTime plus the traffic text, refreshed every second. The
            // task reposts itself, so each place that starts it removes pending copies first to
            // keep a single chain, and only revert() and onDestroy end it.
            long total = System.currentTimeMillis() - mStartTime;

            mTimerTv.setText(ToolUtils.formatMillis(total));
            setTrafficData();
            ThreadUtil.getUiHandler().postDelayed(this, 1000);

        }
    };
    /***
     * 加速开始的时间
     */
    private long mStartTime;

    /**
     * Starts the once-a-second watchdog. WORKING with no service process sets RESTART and
     * relaunches; CLOSE with a running process sends a close broadcast on each tick until the
     * process is gone.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThread = new Thread() {
            int threadTimes = 0;
            public void run() {
                // The loop runs until onDestroy interrupts it. mThread is static and replaced on
                // each onCreate, so each fragment instance runs its own loop while it lives.
                while (true) {
                    /**
                     * process will close at any anticipate time, need restart it.
                     */
                    if (STATUS_APPX_WORKING == mStatus) {
                        // restartVPN runs on this background thread. Setting RESTART first keeps
                        // this branch from relaunching again on the next tick; the service-end
                        // notice or an IllegalStateException in restartVPN puts WORKING back for
                        // another try.
                        if (!isAppxServiceRunning()) {
                            mStatus = STATUS_APPX_RESTART;
                            restartVPN();
                        }
                        // threadTimes starts at 0, so the first WORKING tick sends a heartbeat and
                        // then one follows every 20 ticks, about every 20 seconds; the counter
                        // advances only in WORKING.
                        if (threadTimes % 20 == 0) {
                            threadTimes = 0;
                            AlwayshomeApplication.getInstance().sendInnerBroadcast(new Intent("com.mellelia.eng.alwayshome.autoAppX.Broadcast.UIHeartbeat"));
                        }
                        threadTimes++;
                    } else if (mStatus == STATUS_APPX_CLOSE) {
                        if (isAppxServiceRunning()) {
                            AlwayshomeApplication.getInstance().sendInnerBroadcast(new Intent("com.mellelia.eng.alwayshome.autoAppX.Broadcast.close"));
                        }
                    }

                    // Independent second check: once a tunnel has come up, each second without the
                    // service process counts toward a relaunch. Trace: the first miss sets
                    // timeoutTimes to 1, it grows by one per tick, at 180 the service is
                    // relaunched and the count returns to 1, so relaunches repeat about every 179
                    // seconds while the process stays missing.
                    if (isVpnStartComplete) {
                        if (!isAppxServiceRunning()) {
                            if (!isVpnTimeoutStart) {
                                isVpnTimeoutStart = true;
                                timeoutTimes = 1;
                            }

                            if (0 == timeoutTimes % (60 * 3)) {
                                timeoutTimes = 1;
                                mStatus = STATUS_APPX_RESTART;
                                restartVPN();
                            }

                            timeoutTimes++;
                        }
                    }

                    try {
                        // An interrupt from onDestroy ends the loop here; one arriving outside
                        // sleep leaves the flag set, so the next sleep throws at once and the loop
                        // still ends.
                        sleep(1000);
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        mThread.start();
    }

    /**
     * The inflated view is kept in mView and returned again when the view is recreated. Each of
     * the three layouts must carry the ids init looks up, with either a circular or a wave
     * control.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            if(ToolUtils.isThunderSurf()){
                mView = inflater.inflate(R.layout.fragment_home_ts, container, false);
            } else if(ToolUtils.isRocket()) {
                mView = inflater.inflate(R.layout.fragment_home_rocket, container, false);
            } else {
                mView = inflater.inflate(R.layout.fragment_home, container, false);
            }
        }

        return mView;
    }

    /**
     * init() comes first because every later step uses the views and mAnimHelper it creates. When
     * the service is already running, the display jumps straight to connected and the clock and
     * traffic baselines start from now; onViewStateRestored, which runs after this, puts back the
     * saved start time and baselines when a state bundle exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();

        if (isAppxServiceRunning()) {
            mAnimHelper.setCompleteInm();
            mStartTime = System.currentTimeMillis();
            traffic1 = getTraffic();
            saveTrafficInfo();
            ThreadUtil.getUiHandler().removeCallbacks(timerTask);
            ThreadUtil.getUiHandler().postDelayed(timerTask, 1000);
        }
        inAppDialog();
        
        // Hide the VPN controls
        hideVpnControls();
        
        // Auto-connect to VPN if not already connected
        performAutoConnectIfNeeded();
    }

    /**
     * 恢复状态
     *
     * @param savedInstanceState
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Only a recreated fragment has a bundle here. The connected display is kept when the
        // service process exists and mStatus is WORKING or RESTART, with the clock resumed from
        // the saved start time so it shows the whole connection, not the time since recreation;
        // any other combination is treated as stale and reset by revert().
        if (null != savedInstanceState) {
            // 状态保持
            if (isAppxServiceRunning() && ((STATUS_APPX_WORKING <= mStatus) && (mStatus <= STATUS_APPX_RESTART))) {
                mAnimHelper.setCompleteInm();
                mStartTime = savedInstanceState.getLong("starttime");
                traffic1 = savedInstanceState.getFloat("traffic");
                traffic_r1 = savedInstanceState.getLong("traffic_r1");
                traffic_w1 = savedInstanceState.getLong("traffic_w1");
                long total = System.currentTimeMillis() - mStartTime;

                mTimerTv.setText(ToolUtils.formatMillis(total));
                setTrafficData();
                ThreadUtil.getUiHandler().removeCallbacks(timerTask);
                ThreadUtil.getUiHandler().postDelayed(timerTask, 1000);
            }
            else {
                //可能状态是异常状态 恢复为UI默认状态
                revert();
            }
        }

    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves exactly the four values onViewStateRestored reads back, under the same keys; a key
        // renamed on one side only would restore zeros.
        super.onSaveInstanceState(outState);

        // 状态保持
        outState.putLong("starttime", mStartTime);
        outState.putFloat("traffic", traffic1);
        outState.putLong("traffic_r1", traffic_r1);
        outState.putLong("traffic_w1", traffic_w1);
    }


    /**
     * Only hides: once the stored user is no longer the trial account (username not containing the
     * trial identifier, ignoring case), the trial, register and login buttons go; showing them
     * again is left to init. It expects user data to be loaded before it is called.
     */
    public void refreshThunderSurfBtnStyle(){
        if(mView != null) {

            TextView trial_login = mView.findViewById(R.id.trial_login);
            TextView reg_btn = mView.findViewById(R.id.register_btn);
            TextView login_btn= mView.findViewById(R.id.login_btn);

            DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());

            if (!UserManager.getUserData().user.username.toLowerCase().contains(di.getTrialUserEmail().toLowerCase())) {
                trial_login.setVisibility(View.GONE);
                reg_btn.setVisibility(View.GONE);
                login_btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The receiver is created here but registered in onStart. The completion listener is what
     * starts the clock: when the helper reports completion after complete() on the TUN notice, it
     * takes the start time and traffic baselines and starts timerTask.
     */
    private void init() {
        mAppxTunStartReceiver = new AppxBroadcastReceiver();
        mAnimHelper = new AnimationHelper(mView);
        mAnimHelper.setOnCompleteListener(new AnimationHelper.OnCompleteListener() {
            @Override
            public void onComplete() {
                mStartTime = System.currentTimeMillis();
                traffic1 = getTraffic();
                saveTrafficInfo();
                ThreadUtil.getUiHandler().removeCallbacks(timerTask);
                ThreadUtil.getUiHandler().postDelayed(timerTask, 1000);
            }
        });
        mTimerLimitTv = mView.findViewById(R.id.time_limit);
        mTimerLimitTv.setVisibility(mTimeLimitVisible ? View.VISIBLE : View.GONE);
        
        // The circular variant wires its own control and account buttons and hides the time-limit
        // text; the wave variant wires only the wave control.
        if (ToolUtils.isThunderSurf()) {
            CircularProgressView circular = mView.findViewById(R.id.circular);
            circular.setOnClickListener(this);
            mTimerLimitTv.setVisibility(View.GONE);

            TextView trial_login = mView.findViewById(R.id.trial_login);
            TextView status_trial = mView.findViewById(R.id.status_trial);
            TextView reg_btn = mView.findViewById(R.id.register_btn);
            TextView login_btn= mView.findViewById(R.id.login_btn);
            DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());

            // Without user data the trial, register and login buttons are all shown, the same as
            // for the trial account; a user whose name contains the trial identifier, ignoring
            // case, is treated as the trial account.
            if (UserManager.getUserData() != null && UserManager.getUserData().user != null){
                if (UserManager.getUserData().user.username.toLowerCase().contains(di.getTrialUserEmail().toLowerCase())) {
                    trial_login.setVisibility(View.VISIBLE);
                    status_trial.setVisibility(View.VISIBLE);
                    reg_btn.setVisibility(View.VISIBLE);
                    login_btn.setVisibility(View.VISIBLE);
                    reg_btn.setOnClickListener(this);
                    login_btn.setOnClickListener(this);
                } else {
                    trial_login.setVisibility(View.GONE);
                    reg_btn.setVisibility(View.GONE);
                    login_btn.setVisibility(View.GONE);
                }
            } else {
                trial_login.setVisibility(View.VISIBLE);
                status_trial.setVisibility(View.VISIBLE);
                reg_btn.setVisibility(View.VISIBLE);
                login_btn.setVisibility(View.VISIBLE);
                reg_btn.setOnClickListener(this);
                login_btn.setOnClickListener(this);
            }

            // Every 60 seconds after a 70-second start, a login-state broadcast is sent. The Timer
            // replaces the one of an earlier init() and is cancelled in onDestroy.
            if (refreshStatus != null) refreshStatus.cancel();
            refreshStatus = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    AlwayshomeApplication.getInstance().sendInnerBroadcast(new Intent("ahm_login_state_change"));
                }
            };

            refreshStatus.schedule(task, 70000, 60000);
        } else {
            WaveView waveView = (WaveView) mView.findViewById(R.id.wave);
            waveView.setOnClickListener(this);
            waveView.setShapeType(WaveView.ShapeType.CIRCLE);
            waveView.setShowWave(true);
        }
        mAnimHelper.revert();
        mCurrentPlanNameTv = mView.findViewById(R.id.plan_name);
        mTimerTv = (TextView) mView.findViewById(R.id.timer);
        mTraffic = (TextView) mView.findViewById(R.id.traffic);
        mAppTimerTv = (TextView) mView.findViewById(R.id.app_timer);

        if (isDebug) {
            //wave 大小变化 timer往上移
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mTimerTv.getLayoutParams();
            lp.topMargin = 25;
            mTimerTv.setLayoutParams(lp);

            mTraffic.setOnClickListener(this);
            // Set only on the first debug init, so later inits keep counting from the same start.
            if (0 == mAppStartTime) {
                mAppStartTime = System.currentTimeMillis();
            }
            ThreadUtil.getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    long total = System.currentTimeMillis() - mAppStartTime;
                    mAppTimerTv.setText(ToolUtils.formatMillis(total));
                    ThreadUtil.getUiHandler().postDelayed(this, 1000);
                }
            }, 1000);
        } else {
            mAppTimerTv.setVisibility(View.GONE);
        }

        // refreshLoginStatus writes to mCurrentPlanNameTv, mTimerTv, mTraffic and mTimerLimitTv,
        // which are all bound above.
        refreshLoginStatus();

        username = PreferencesUtils.getString(MainActivity.instance,R.string.last_user_name);

        if(ToolUtils.isThunderSurf())
            checkDayFreePlan();
        appBootStart();
    }

    /**
     * Runs from init in the circular variant. Only when the stored expire_time has passed does it
     * ask the server for a daily free plan; if that plan is unused the user may redeem it,
     * otherwise a used-up dialog leads to registration for the trial account or to the plans tab
     * for others. Missing user data, an empty or unparseable expire time, a non-zero code or a
     * failed request end without a dialog.
     */
    private void checkDayFreePlan() {
        if(UserManager.getUserData() == null || UserManager.getUserData().user == null){
            return;
        }
        String tmep = UserManager.getUserData().expire_time;
        String expireTime = tmep;

        boolean isExpire = false;
        try {
            // The do/while(false) block lets break skip to the decision below with isExpire still
            // false. The expire text becomes "yyyy-MM-dd HH:mm:ss" by dropping a trailing Z and
            // turning T into a space; the current time is formatted in UTC and parsed back, which
            // drops its milliseconds, so both values are whole seconds on the same UTC scale and
            // an expire moment equal to now counts as expired.
            do {
                if (null == expireTime) {
                    break;
                }
                if (expireTime.isEmpty()) {
                    break;
                }

                if ((expireTime.charAt(expireTime.length() - 1) == 'Z') || (expireTime.charAt(expireTime.length() - 1) == 'z')) {
                    expireTime = expireTime.substring(0, expireTime.length() - 1);
                }

                expireTime = expireTime.replace('T', ' ');

                long smdate = System.currentTimeMillis();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Calendar cal = Calendar.getInstance();
                cal.setTime(sdf.parse(sdf.format(Long.valueOf(smdate))));            //now utc

                long time1 = cal.getTimeInMillis();
                cal.setTime(sdf.parse(expireTime));                                 //expire utc
                long time2 = cal.getTimeInMillis();

                if (time2 - time1 <= 0) {
                    isExpire = true;
                }
            } while (false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(isExpire) {
            DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());
            Call<BaseHttpResponse<DayFreePlan>> day_free_call;
            day_free_call = HttpExcutor.getInstance().getUserSerivces().get_day_free_plan(username, di.getTrialUserEmail(), "ThunderSurf");
            BaseHttpCallback<BaseHttpResponse<DayFreePlan>> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse<DayFreePlan>>() {
                @Override
                public void onSuccess(Call<BaseHttpResponse<DayFreePlan>> call, Response<BaseHttpResponse<DayFreePlan>> response) {
                    // Any non-zero code or missing data ends silently, as a failed request does
                    // through the empty onFailure.
                    if (response == null || response.body() == null || response.body().code != 0 || response.body().data == null) {
                        return;
                    }

                    if (!response.body().data.used) {  //free time is not used
                        String okText;
                        // Example: free_hours 1 gives "Start 1 Hour Now", 3 gives "Start 3 Hours
                        // Now".
                        if (response.body().data.free_hours == 1)
                            okText = "Start 1 Hour Now";
                        else
                            okText = "Start " + response.body().data.free_hours + " Hours Now";
                        String plan_id = response.body().data.plan_id;
                        OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance, okText, "Later");
                        ocDialog.setTitle("Extra free minutes received!", true);
                        ocDialog.setContent("Your free trial expired but you just earned one hour FREE time to continue to enjoy the service. Purchase a subscription to enjoy unlimited time.");
                        ocDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Button b = (Button) v;
                                // The two buttons are told apart by their text: anything other
                                // than "later", ignoring case, redeems the plan.
                                if (!b.getText().toString().toLowerCase().equals("later")) {
                                    useDayFree(plan_id);
                                }
                                ocDialog.dismiss();
                            }
                        });
                        ocDialog.setCanceledOnTouchOutside(false);
                        ocDialog.show();
                    }
                    else {
                        boolean isTrialAccount = false;
                        // Same containment match as in init, so the register offer appears only to
                        // the trial account and other accounts are sent to the plans tab.
                        if (UserManager.getUserData().user.username.toLowerCase().contains(di.getTrialUserEmail().toLowerCase())) {
                            isTrialAccount = true;
                        }
                        //corresponding dialog
                        if(isTrialAccount){
                            OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance, "Register Now","Later");
                            String freeTimeString;
                            if(response.body().data.free_hours == 1){
                                freeTimeString = "1 hour";
                            } else {
                                freeTimeString = response.body().data.free_hours + " hours";
                            }
                            ocDialog.setTitle(freeTimeString + " is used up", true);
                            ocDialog.setContent("You have used up today’s Free "+ freeTimeString +". You can wait for tomorrow to come back and earn another " +
                                    freeTimeString + " free time or simply go head to purchase a subscription to enjoy unlimited time. ");
                            ocDialog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Button b = (Button) v;
                                    if (!b.getText().toString().toLowerCase().equals("later")) {
                                        Intent intent = new Intent(getContext(), RegisterActivity.class);
                                        startActivityForResult(intent, 0);
                                    }
                                    ocDialog.dismiss();
                                }
                            });
                            ocDialog.show();
                        } else {
                            OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance, "Purchase Now","Later");
                            String freeTimeString;
                            if(response.body().data.free_hours == 1){
                                freeTimeString = "1 hour";
                            } else {
                                freeTimeString = response.body().data.free_hours + " hours";
                            }

                            ocDialog.setTitle(freeTimeString + " is used up", true);
                            ocDialog.setContent("You have used up today’s Free "+ freeTimeString +". You can wait for tomorrow to come back and earn another " +
                                    freeTimeString + " free time or simply go head to purchase a subscription to enjoy unlimited time.");
                            ocDialog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Button b = (Button) v;
                                    if (!b.getText().toString().toLowerCase().equals("later")) {
                                        RadioButton plansButton = mMainActivity.findViewById(R.id.plans);
                                        plansButton.setChecked(true);
                                    }
                                    ocDialog.dismiss();
                                }
                            });
                            ocDialog.show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseHttpResponse<DayFreePlan>> call, Throwable t) {

                }
            };
            day_free_call.enqueue(baseHttpCallback);
        }
    }

    /**
     * Redeems the free plan, then reloads the user so the new expire time is stored and shown, and
     * opens a dialog whose button connects through onVPN, skipping startVPN's plan and device
     * checks. On transport failure it retries: sends happen at counts 0, 1 and 2; the third
     * failure sees count 3, shows the network dialog, and the retry call returns at once.
     */
    private void useDayFree(String plan_id){
        if(useDayFree_count > 2)
            return;
        DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());
        Call<BaseHttpResponse> use_day_free_call;
        use_day_free_call = HttpExcutor.getInstance().getUserSerivces().use_day_free_plan(plan_id, username, di.getTrialUserEmail(), "ThunderSurf");
        BaseHttpCallback<BaseHttpResponse> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse>() {
            @Override
            public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
                // A non-zero code or empty body ends without a dialog and without a retry; only
                // failures reaching onFailure are retried.
                if (response == null || response.body() == null || response.body().code != 0) {

                    return;
                }
                DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());
                BaseHttpCallback<BaseHttpResponse<UserDetail>> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse<UserDetail>>() {
                    @Override
                    public void onSuccess(Call<BaseHttpResponse<UserDetail>> call, Response<BaseHttpResponse<UserDetail>> response) {
                        if (response == null || response.body() == null) {
                            return;
                        }
                        UserManager.setUserData(response.body().data);
                        refreshLoginStatus();
                        OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance, true);
                        ocDialog.setTitle("Tips");
                        ocDialog.setContent("Add free time complete! Enjoy!");
                        ocDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick (View v){
                                ocDialog.dismiss();
                                onVPN();
                            }
                        });
                        ocDialog.setCanceledOnTouchOutside(false);
                        ocDialog.show();
                    }
                };
                Call<BaseHttpResponse<UserDetail>> userCall = HttpExcutor.getInstance().getUserSerivces().getUserInfo(username, "Android", "", ToolUtils.isThunderSurf()?"thundersurf":"", AppConstant.device_id);
                userCall.enqueue(baseHttpCallback);
            }

            @Override
            public void onFailure(Call<BaseHttpResponse> call, Throwable t) {
                Log.d(TAG,"useDayFree, count: " + useDayFree_count);
                if(useDayFree_count > 2) {
                    OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance, true);
                    ocDialog.setTitle("Tips");
                    ocDialog.setContent("Network or Server is unavailable! Please try again later.");
                    ocDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick (View v){
                            ocDialog.dismiss();
                        }
                    });
                    ocDialog.show();
                }
                useDayFree(plan_id);
            }
        };
        use_day_free_call.enqueue(baseHttpCallback);
        useDayFree_count++;
    }

    /**
     * Asks the server for an in-app message URL for the current username and, when a non-empty one
     * comes back, shows it in InAppMessageDialog with fixed title and text. onFailure is not
     * overridden, so failures follow BaseHttpCallback's default.
     */
    private void inAppDialog() {
        BaseHttpCallback<BaseHttpResponse<String>> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse<String>>() {
            @Override
            public void onSuccess(Call<BaseHttpResponse<String>> call, Response<BaseHttpResponse<String>> response) {
                // No data or an empty URL means no message.
                String url = response.body().data;

                if (url == null || url.isEmpty()) {
                    return;
                }

                InAppMessageDialog inAppMessageDialog = new InAppMessageDialog(MainActivity.instance, url);
                inAppMessageDialog.setTitle("Halloween");
                inAppMessageDialog.setContent("Trick or treat");
                inAppMessageDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inAppMessageDialog.dismiss();
                    }
                });
                inAppMessageDialog.show();
            }
        };
        Call<BaseHttpResponse<String>> userCall = HttpExcutor.getInstance().getUserSerivces().getAppMessage(username);
        userCall.enqueue(baseHttpCallback);
    }

    private void upload_fcm_key_event() {
        if(ToolUtils.isThunderSurf()) {
            if(upload_fcm_key_event_count > 2)
                return;
            DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());
            Call<BaseHttpResponse> upload_fcm_key_call;
            upload_fcm_key_call = HttpExcutor.getInstance().getUserSerivces().upload_fcm_key(username, "Android", "ThunderSurf", AppConstant.device_id, MainActivity.getFCMToken());
            if (upload_fcm_key_call != null) {
                BaseHttpCallback<BaseHttpResponse> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse>() {
                    @Override
                    public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
                    }

                    @Override
                    public void onFailure(Call<BaseHttpResponse> call, Throwable t) {
                        Log.d(TAG,"upload_fcm_key_event, count: " + upload_fcm_key_event_count);
                        upload_fcm_key_event();
                    }
                };
                upload_fcm_key_call.enqueue(baseHttpCallback);
                upload_fcm_key_event_count++;
            }
        }
    }

    /**
     * Reports a connect in the circular variant. Before sending, the in-use count shown by
     * MainActivity is raised by one over the stored CurrentDeviceNum so this device counts at
     * once; for example, stored 1 of 3 is shown as 2 of 3. The traffic fields are sent as 0 for a
     * connect.
     */
    private void start_vpn_event() {
       if(ToolUtils.isThunderSurf()) {
           if(start_vpn_event_count > 2)
               return;
            UserDetail ud = UserManager.getUserData();
            if(ud != null && ud.configuration != null && ud.configuration.data != null) {
                MainActivity.instance.refreshInUseDevices(ud.configuration.data.CurrentDeviceNum+1, ud.configuration.data.MaxDeviceNum);
            }
            DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());
            Call<BaseHttpResponse> use_vpn_event;
            use_vpn_event = HttpExcutor.getInstance().getUserSerivces().use_vpn_event("connect", "0", "0", ToolUtils.getProductName(), username, di.DeviceIdentifier);
            if (use_vpn_event != null) {
                BaseHttpCallback<BaseHttpResponse> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse>() {
                    @Override
                    public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
                    }

                    @Override
                    public void onFailure(Call<BaseHttpResponse> call, Throwable t) {
                        Log.d(TAG,"start_vpn_event, count: " + start_vpn_event_count);
                        start_vpn_event();
                    }
                };
                use_vpn_event.enqueue(baseHttpCallback);
                start_vpn_event_count++;
            }
        }
    }

    /**
     * Reports a disconnect with traffic_r and traffic_w from the last setTrafficData tick; the
     * values are read when the request is built, and onClick calls this just before stopVPN.
     */
    private void stop_vpn_event() {
        if(ToolUtils.isThunderSurf()) {
            if(stop_vpn_event_count > 2)
                return;
            DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());
            Call<BaseHttpResponse> use_vpn_event;
            use_vpn_event = HttpExcutor.getInstance().getUserSerivces().use_vpn_event("disconnect", String.valueOf(traffic_r), String.valueOf(traffic_w), ToolUtils.getProductName(), username, di.DeviceIdentifier);
            if (use_vpn_event != null) {
                BaseHttpCallback<BaseHttpResponse> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse>() {
                    @Override
                    public void onSuccess(Call<BaseHttpResponse> call, Response<BaseHttpResponse> response) {
                    }

                    @Override
                    public void onFailure(Call<BaseHttpResponse> call, Throwable t) {
                        Log.d(TAG,"stop_vpn_event, count: " + stop_vpn_event_count);
                        stop_vpn_event();
                    }
                };
                use_vpn_event.enqueue(baseHttpCallback);
                stop_vpn_event_count++;
            }
        }
    }

    /**
     * Dispatch depends on the variant. In both, the animation status decides the action: COMPLETE
     * stops and NO_ACTION starts. Only the circular variant checks login and expiry locally,
     * reports connect and disconnect events, and handles the account buttons.
     */
    @Override
    public void onClick(View v) {
        if(ToolUtils.isThunderSurf()) {
            switch (v.getId()) {
                case R.id.circular:
                    if (mAnimHelper != null) {
                        // Animation status COMPLETE means connected, so a tap stops; NO_ACTION means idle,
                        // so a tap starts. Any other status, such as mid-animation, ignores the
                        // tap.
                        if (mAnimHelper.getStatus() == AnimationHelper.COMPLETE) {
                            stop_vpn_event_count = 0;
                            stop_vpn_event();
                            stopVPN();
                        } else if (mAnimHelper.getStatus() == AnimationHelper.NO_ACTION) {
                            UserDetail userData = UserManager.getUserData();
                            // Without a user, the tap asks for a login, as the login button does.
                            if (userData == null) {
                                PageUtil.gotoActivity(getContext(), LoginActivity.class, false);
                                break;
                            }
                            // Check if the user's account has expired.
                            String tmep = userData.expire_time;
                            String expireTime = tmep;

                            boolean isExpire = false;

                            // Same expiry test as in checkDayFreePlan, but only ParseException is
                            // caught here; a null or empty expire time counts as not expired,
                            // leaving the decision to the server answer in startVPN.
                            try {
                                do {
                                    if (null == expireTime) {
                                        break;
                                    }
                                    if (expireTime.isEmpty()) {
                                        break;
                                    }

                                    if ((expireTime.charAt(expireTime.length() - 1) == 'Z') || (expireTime.charAt(expireTime.length() - 1) == 'z')) {
                                        expireTime = expireTime.substring(0, expireTime.length() - 1);
                                    }

                                    expireTime = expireTime.replace('T', ' ');

                                    long smdate = System.currentTimeMillis();
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(sdf.parse(sdf.format(Long.valueOf(smdate))));            //now utc
                                    
                                    long time1 = cal.getTimeInMillis();
                                    cal.setTime(sdf.parse(expireTime));                                 //expire utc
                                    long time2 = cal.getTimeInMillis();
                                    
                                    if (time2 - time1 <= 0) {
                                        isExpire = true;
                                    }
                                } while (false);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if (isExpire) {
                                DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());
                                // Here the trial account is matched by equality of the whole
                                // username, ignoring case, not by the containment used in init.
                                // Its OK opens login or logs out; other accounts are sent to the
                                // plans tab.
                                if (username.toLowerCase().equals(di.getTrialUserEmail().toLowerCase())) {
                                    OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance);
                                    ocDialog.setTitle("Tips");
                                    ocDialog.setContent("Please subscribe first.");
                                    ocDialog.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Button b = (Button) v;
                                            if (b.getText().toString().toLowerCase().equals("ok")) {
                                                if (!UserManager.isLogin) {
                                                    PageUtil.gotoActivity(getContext(), LoginActivity.class, false);
                                                } else {
                                                    UserHttpManager.getInstance().logout(MainActivity.instance);
                                                }
                                            }
                                            ocDialog.dismiss();
                                        }
                                    });
                                    ocDialog.show();
                                } else {
                                    OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance);
                                    ocDialog.setTitle("Tips");
                                    ocDialog.setContent("Plan Expired, Please subscribe first.");
                                    ocDialog.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Button b = (Button) v;
                                            if (b.getText().toString().toLowerCase().equals("ok")) {  //跳转到plans
                                                RadioButton plansButton = mMainActivity.findViewById(R.id.plans);
                                                plansButton.setChecked(true);
                                            }
                                            ocDialog.dismiss();
                                        }
                                    });
                                    ocDialog.show();
                                }
                            } else{
                                // clickStart makes the next TUN or NATT notice report a connect
                                // event.
                                clickStart = true;
                                startVPN();
                            }
                        }
                    }
                    break;
                // login_btn and trial_login act alike: open login when logged out, log out
                // otherwise.
                case R.id.login_btn:
                    if (!UserManager.isLogin) {
                        PageUtil.gotoActivity(getContext(), LoginActivity.class, false);
                    } else {
                        UserHttpManager.getInstance().logout(MainActivity.instance);
                    }
                    break;
                case R.id.register_btn:
                    {
                        Intent intent = new Intent(getContext(), RegisterActivity.class);
                        startActivityForResult(intent, 0);
                    }
                    break;
                case R.id.trial_login:
                    if (!UserManager.isLogin) {
                        PageUtil.gotoActivity(getContext(), LoginActivity.class, false);
                    }
                    else {
                        UserHttpManager.getInstance().logout(MainActivity.instance);
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (v.getId()) {
                case R.id.wave:
                    if (mAnimHelper != null) {
                        if (mAnimHelper.getStatus() == AnimationHelper.COMPLETE) {
                            stopVPN();
                        } else if (mAnimHelper.getStatus() == AnimationHelper.NO_ACTION) {
                            startVPN();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        // The receiver is registered once per instance and unregistered in onDestroy. On API 33
        // and above it is not exported; below, senders need the app's signature permission. So
        // only this app's broadcasts reach it.
        if (!mReceiverHasRegister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mellelia.eng.alwayshome.autoAppX.Broadcast");
            intentFilter.addAction("appx_notify_service_end");
            intentFilter.addAction("ahm_login_state_change");
            AlwayshomeApplication.registerInnerReceiver(getContext(), mAppxTunStartReceiver, intentFilter);
            mReceiverHasRegister = true;
        }

        // Re-read on every start so later requests use the last signed-in name.
        username = PreferencesUtils.getString(MainActivity.instance,R.string.last_user_name);

        String version_str = null;
        try {
            version_str = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // startVPN reads this stored version name back for its log line.
        PreferencesUtils.putString(getContext(), R.string.version_name, version_str);

        UserHttpManager.getUserInfo(username,"Android","");
        UserHttpManager.getHostList();
        super.onStart();
    }


    /**
     * Sends the close broadcast first, then decides how the UI ends: if the service process still
     * exists, the status becomes CLOSE and the UI stays until the service-end notice finds CLOSE
     * and calls revert(); if it is already gone, revert() runs now. In the first case the watchdog
     * also repeats the close broadcast each second while the process lives.
     */
    public void stopVPN() {
        AlwayshomeApplication.getInstance().sendInnerBroadcast(new Intent("com.mellelia.eng.alwayshome.autoAppX.Broadcast.close"));
        UserHttpManager.log_receiver(username, "Service is closed by user " + mStatus);
        if (isAppxServiceRunning()) {
            mStatus = STATUS_APPX_CLOSE;
        }
        else {
            revert();
        }
    }

    /**
     * Logged out: a toast and CLOSE. Logged in: a loading dialog is shown and fresh user info is
     * fetched, and mStatus becomes STARTUP_PREPARE right after the request is queued, before any
     * answer. The answer decides by plan_status: NoPlan and Expired show plan dialogs, Normal goes
     * through the device checks below before onVPN.
     */
    public void startVPN() {
        if (UserManager.isLogin) {
            String version_str = PreferencesUtils.getString(getContext(), R.string.version_name);
            String text = "Try start VPN in :"+version_str+"_1 " + mStatus;

            UserHttpManager.log_receiver(username, text);

            DeviceInfo di = DeviceInfo.getDeviceInfo(getContext());

            BaseHttpCallback<BaseHttpResponse<UserDetail>> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse<UserDetail>>() {
                @Override
                public void onSuccess(Call<BaseHttpResponse<UserDetail>> call, Response<BaseHttpResponse<UserDetail>> response) {
                    if (response == null || response.body() == null ) {
                        return;
                    }

                    UserManager.setUserData(response.body().data);
                    String tmep = UserManager.getUserData().plan_status;
                    String status = tmep;
                    // plan_status is compared with fixed strings; any other value, null included,
                    // ends the flow with neither dialog nor start.
                    if ("NoPlan".equals(status)) {
                        OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance);
                        ocDialog.setTitle("Tips");
                        ocDialog.setContent("Plan Expired, Please subscribe first.");
                        ocDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Button b = (Button) v;
                                if (b.getText().toString().toLowerCase().equals("ok")) {  //跳转到plans
                                    RadioButton plansButton = mMainActivity.findViewById(R.id.plans);
                                    plansButton.setChecked(true);
                                }
                                ocDialog.dismiss();
                            }
                        });
                        ocDialog.show();


                    } else if ("Normal".equals(status)) {
                        BaseHttpResponse<UserConfigurationInfo> bhr = response.body().data.configuration;
                        // A home proxy reported offline stops the start with a hint dialog; a zero
                        // code is expected to come with data, which is read directly.
                        if (null != bhr
                            && 0 == bhr.code
                            && bhr.data.isHomeproxyOffline()
                            && MainActivity.instance != null) {

                            //提示错误信息
                            mErrDialog = new HintDialog(MainActivity.instance);
                            mErrDialog.setTitle("Tips");
                            if (isAdded())
                                mErrDialog.setContent(getResources().getString(R.string.offline_tips));
                            mErrDialog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if ((null != mErrDialog) && mErrDialog.isShowing()) {
                                        mErrDialog.dismiss();
                                        mErrDialog = null;
                                    }
                                }
                            });
                            mErrDialog.show();
                        } else if(null != bhr && 0 == bhr.code) {
                            // Accounts allowing several devices connect while CurrentDeviceNum is
                            // below MaxDeviceNum: 2 of 3 connects, 3 of 3 shows the limit dialog.
                            // Single-device accounts compare DeviceIdentifier instead: this device
                            // reconnects directly, another device in use leads to the
                            // Continue/Cancel dialog, and no device in use connects.
                            if(bhr.data.MaxDeviceNum > 1) {
                                if (bhr.data.CurrentDeviceNum < bhr.data.MaxDeviceNum) {
                                    onVPN();
                                    return;
                                } else {
                                    OKCancelDialog ocDialog = new OKCancelDialog(MainActivity.instance, true);
                                    ocDialog.setTitle("Tips");
                                    ocDialog.setContent("The number of online devices is greater than the upper limit.(The number of online devices: " + bhr.data.CurrentDeviceNum + ", upper limit: " + bhr.data.MaxDeviceNum + ".");
                                    ocDialog.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ocDialog.dismiss();
                                            return;
                                        }
                                    });
                                    ocDialog.show();
                                }
                            } else  {
                                if(UserManager.getUserData().service_in_use.equals("true")) {
                                    if (bhr.data.DeviceIdentifier.equals(di.DeviceIdentifier)) {
                                        onVPN();
                                        return;
                                    }

                                    mCcDialog = new ContinueCancelDialog(MainActivity.instance);
                                    mCcDialog.setTitle("Tips");
                                    if((bhr.data.DeviceName != null && bhr.data.DeviceName.length() != 0) || (bhr.data.DeviceModel != null && bhr.data.DeviceModel.length() != 0))
                                        mCcDialog.setContent("Another device(" + bhr.data.DeviceModel + " " + bhr.data.DeviceName + ") is connected using this account. 'Continue' will disconnect the online device.");
                                    else
                                        mCcDialog.setContent("Another device is connected using this account. 'Continue' will disconnect the online device.");
                                    mCcDialog.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Button b = (Button) v;
                                            // Only a button reading "continue", ignoring case,
                                            // connects; the dialog is dismissed either way and the
                                            // field cleared.
                                            if (b.getText().toString().toLowerCase().equals("continue")) {
                                                onVPN();
                                            }

                                            if ((null != mCcDialog) && mCcDialog.isShowing()) {
                                                mCcDialog.dismiss();
                                                mCcDialog = null;
                                            }
                                        }
                                    });
                                    mCcDialog.show();
                                } else {
                                    onVPN();
                                }
                            }
                        } else {
                            // Without a usable configuration, null or with a non-zero code, the
                            // start goes ahead with no device checks.
                            onVPN();
                        }
                    } else if ("Expired".equals(status)) {
                        MainActivity.instance.showPlanDialog("Expired Plan", GETPLAN);
                    }
                }
            };

            Dialog loadingDialog = DialogUtil.getLoadingDialog(MainActivity.instance);
            loadingDialog.show();
            baseHttpCallback.setLoadingDialog(loadingDialog);
            Call<BaseHttpResponse<UserDetail>> userCall = HttpExcutor.getInstance().getUserSerivces().getUserInfo(username,"Android","",ToolUtils.isThunderSurf()?"thundersurf":"", AppConstant.device_id);
            userCall.enqueue(baseHttpCallback);

            mStatus = STATUS_APPX_STARTUP_PREPARE;
        }
        else {
            Toast.makeText(getContext(), "login please", Toast.LENGTH_SHORT).show();
            mStatus = STATUS_APPX_CLOSE;
        }

    }

    /**
     * VpnService.prepare returns an Intent while the user has not granted VPN permission; the
     * system consent screen is then started and its result comes back to onActivityResult. A null
     * means permission is already held, so onActivityResult is called directly with RESULT_OK.
     */
    public void onVPN() {
        Log.d(TAG,"onVPN " + mStatus);
        Intent intent = VpnService.prepare(getContext());
        if (intent != null) {
            Log.d(TAG,"startWith Intent");
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, Activity.RESULT_OK, null);
            Log.d(TAG,"start direct");
        }
    }

    /**
     * Relaunches the service after an unexpected exit, called from the watchdog thread. If consent
     * is needed again, the consent screen goes through onActivityResult like a normal start, and
     * an IllegalStateException from starting it abandons the attempt. Otherwise the service is
     * started directly, with no animation or timeout timer, and a start refused with
     * IllegalStateException puts the status back to WORKING so the watchdog tries again next
     * second.
     */
    public void restartVPN() {
        if (TextUtils.isEmpty(username)) {
            return;
        }
        Log.d(TAG,"restartVPN " + mStatus);
        Intent i = VpnService.prepare(getContext());
        if (i != null) {
            try {
                startActivityForResult(i, 0);
            }
            catch (IllegalStateException e) {
                return;
            }
        } else {
            // Extras match those of onActivityResult, so the relaunched service gets the same
            // account values.
            String username = UserManager.getUserData().user.username;
            String cloud = UserManager.getUserData().cloud;
            String maintain = UserManager.getUserData().maintain;
            String ntsf = UserManager.getUserData().ntsf;
            String upgrade =  UserManager.getUserData().upgrade;
            String cloud_use_https = UserManager.getUserData().cloud_use_https;
            Intent intent = new Intent(getContext(), AppxService.class);
            intent.putExtra(".USERNAME", username);
            intent.putExtra(".MAINTAIN", maintain);
            intent.putExtra(".CLOUD", cloud);
            intent.putExtra(".UPGRADE", upgrade);
            intent.putExtra(".NTSF", ntsf);
            intent.putExtra(".CLOUDUSEHTTPS", cloud_use_https);
            // The suffix test and the new value use the field username read from preferences; the
            // local username from user data is used only by the first put.
            if(ToolUtils.isThunderSurf() && !this.username.endsWith("$thundersurf"))
                intent.putExtra(".USERNAME", this.username + "$thundersurf");

            try {
                if (ToolUtils.isAndroid_O()) {
                    getContext().startForegroundService(intent);
                } else {
                    getContext().startService(intent);
                }
            }
            catch (IllegalStateException e) {
                mStatus = STATUS_APPX_WORKING;
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Releases what this instance started: the receiver, the watchdog thread, the clock chain and
     * the login-state timer.
     */
    @Override
    public void onDestroy() {
        if (mReceiverHasRegister) {
            getContext().unregisterReceiver(mAppxTunStartReceiver);
        }
        mThread.interrupt();
        ThreadUtil.getUiHandler().removeCallbacks(timerTask);
        if (refreshStatus != null) refreshStatus.cancel();
        super.onDestroy();
    }

    /**
     * Entry point for every user-started connection: the consent screen result and the direct call
     * from onVPN. A null context means the fragment is detached and nothing happens. With
     * RESULT_OK the status becomes STARTUP_BEGIN, the animation starts, the service gets the
     * stored account values as extras, and the 70-second timeout begins; if starting the service
     * throws, the method returns before the timer.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (getContext() == null)
            return;
        String username = UserManager.getUserData().user.username;
        String cloud = UserManager.getUserData().cloud;
        String maintain = UserManager.getUserData().maintain;
        String upgrade = UserManager.getUserData().upgrade;
        String ntsf = UserManager.getUserData().ntsf;
        String cloud_use_https = UserManager.getUserData().cloud_use_https;

        // The request code is not checked, so RESULT_OK from the register screen, also started
        // with code 0, takes the same path.
        if (result == Activity.RESULT_OK) {
            mStatus = STATUS_APPX_STARTUP_BEGIN;
            mAnimHelper.start();
            Intent intent = new Intent(getContext(), AppxService.class);
            intent.putExtra(".USERNAME", username);
            intent.putExtra(".MAINTAIN", maintain);
            intent.putExtra(".CLOUD", cloud);
            intent.putExtra(".UPGRADE", upgrade);
            intent.putExtra(".NTSF", ntsf);
            intent.putExtra(".CLOUDUSEHTTPS", cloud_use_https);
            if(ToolUtils.isThunderSurf() && !username.endsWith("$thundersurf"))
                intent.putExtra(".USERNAME", username + "$thundersurf");

            try {
                // ToolUtils.isAndroid_O() selects startForegroundService, which Android 8 and
                // later require for starting a service while the app may be in the background.
                if (ToolUtils.isAndroid_O()) {

                    getContext().startForegroundService(intent);
                } else {

                    getContext().startService(intent);
                }
            }
            catch (Exception e) {
                return;
            }

            startTimer();
        }
    }

    /**
     * For a logged-in user it fetches device counts for MainActivity, shows the remaining time,
     * stops a connection whose plan has expired and writes the start and end times; logged out, it
     * clears the display, sets CLOSE and sends the close broadcast. It touches views and
     * mAnimHelper, so it must run after init().
     */
    public void refreshLoginStatus() {
        if (UserManager.isLogin) {
            UserDetail userData = UserManager.getUserData();
            mCurrentPlanNameTv.setVisibility(View.VISIBLE);

            if (null != username) {
                BaseHttpCallback<BaseHttpResponse<UserDetail>> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse<UserDetail>>() {
                    @Override
                    public void onSuccess(Call<BaseHttpResponse<UserDetail>> call, Response<BaseHttpResponse<UserDetail>> response) {
                        BaseHttpResponse<UserConfigurationInfo> bhr = response.body().data.configuration;
                        if (null != bhr
                                && 0 == bhr.code
                                && MainActivity.instance != null) {

                            // When connected (animation status COMPLETE), one is added to
                            // CurrentDeviceNum so this device is counted among those in use.
                            if (mAnimHelper.getStatus() == AnimationHelper.COMPLETE) {
                                MainActivity.instance.refreshInUseDevices(bhr.data.CurrentDeviceNum+1, bhr.data.MaxDeviceNum);
                            }
                            else {
                                MainActivity.instance.refreshInUseDevices(bhr.data.CurrentDeviceNum, bhr.data.MaxDeviceNum);
                            }
                        }
                    }
                };
                Call<BaseHttpResponse<UserDetail>> userCall = HttpExcutor.getInstance().getUserSerivces().getUserInfo(username, "Android", "", ToolUtils.isThunderSurf()?"thundersurf":"", AppConstant.device_id);
                userCall.enqueue(baseHttpCallback);
            }

            // A null plan shows the expired text and skips the expiry test below, so a running
            // connection is not stopped on this path.
            if (userData.plan == null) {
                mCurrentPlanNameTv.setText("Plan Expired, Please subscribe first.");
            } else {
                // The date part before the T feeds daysBalance, which parses only "yyyy-MM-dd";
                // the circular variant passes the full timestamp to hoursBalance instead.
                String expireTime = userData.expire_time.substring(0, userData.expire_time.indexOf("T"));
                if(ToolUtils.isThunderSurf()) {
                    mCurrentPlanNameTv.setText(Html.fromHtml("<font><big><big>" + hoursBalance(userData.expire_time) + "  To Go</big></big></font>"));
                } else {
                    mCurrentPlanNameTv.setText(Html.fromHtml("Plan balance: <font><big><big>" + daysBalance(expireTime) + " days</big></big></font>"));
                }

                String tmep = userData.expire_time;
                String expireTimeA = tmep;

                boolean isExpire = false;

                // Same expiry test as in checkDayFreePlan, with no null check, so expire_time must
                // be set whenever plan is.
                try {
                    do {
                        if (expireTimeA.isEmpty()) {
                            break;
                        }

                        if ((expireTimeA.charAt(expireTimeA.length() - 1) == 'Z') || (expireTimeA.charAt(expireTimeA.length() - 1) == 'z')) {
                            expireTimeA = expireTimeA.substring(0, expireTimeA.length() - 1);
                        }

                        expireTimeA = expireTimeA.replace('T', ' ');

                        long smdate = System.currentTimeMillis();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(sdf.parse(sdf.format(Long.valueOf(smdate))));            //now utc

                        long time1 = cal.getTimeInMillis();
                        cal.setTime(sdf.parse(expireTimeA));                                 //expire utc
                        long time2 = cal.getTimeInMillis();

                        if (time2 - time1 <= 0) {
                            isExpire = true;
                        }
                    } while (false);
                }
                catch (ParseException e) {
                    e.printStackTrace();
                }

                // An expired plan stops a connection only when the animation is in its connected
                // state (COMPLETE).
                if (isExpire) {
                    if (mAnimHelper.getStatus() == AnimationHelper.COMPLETE) {
                        stopVPN();
                    }
                }

                String tmepA = userData.start_time;
                String startTime = tmepA;
                // Both T and Z become spaces, so a UTC timestamp is shown as date, time and a
                // trailing space with no zone mark.
                startTime = startTime.replace("T", " ");
                startTime = startTime.replace("Z", " ");
                tmepA = userData.expire_time;
                expireTime = tmepA;
                expireTime = expireTime.replace("T", " ");
                expireTime = expireTime.replace("Z", " ");
                mTimerLimitTv.setText("Start: " + startTime + "\nEnd:  " + expireTime);
            }
        } else {
            // Logged-out state: zeros on screen and a close broadcast, so a running service is
            // asked to stop.
            mTimerTv.setText("00:00:00");
            mTraffic.setText("0.00 MB");
            mCurrentPlanNameTv.setVisibility(View.GONE);
            mCurrentPlanNameTv.setText("");
            mTimerLimitTv.setText("");
            mStatus = STATUS_APPX_CLOSE;
            AlwayshomeApplication.getInstance().sendInnerBroadcast(new Intent("com.mellelia.eng.alwayshome.autoAppX.Broadcast.close"));
        }
    }

    /**
     * Whole days from today to the given "yyyy-MM-dd" date in the device's local time zone, both
     * taken at midnight and the difference truncated by integer division; an expiry three calendar
     * days ahead gives 3, while today, a past date or an unparseable date gives 0.
     */
    public static int daysBalance(String bdate) {
        long between_days = 0;
        try {
            long smdate = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(sdf.format(Long.valueOf(smdate))));
            long time1 = cal.getTimeInMillis();
            cal.setTime(sdf.parse(bdate));
            long time2 = cal.getTimeInMillis();

            between_days = (time2 - time1) / (1000 * 3600 * 24);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return Integer.parseInt(String.valueOf(between_days > 0 ? between_days : 0));
    }

    /**
     * Remaining time until a UTC timestamp, rounded half-up and clamped at zero, in the largest
     * unit whose count exceeds 2. Examples: 60 hours left gives days 2.5 rounded to 3, so "3
     * Days"; 50 hours gives days 2, hours 50, so "50 Hours"; 30 minutes gives hours 1, so "30
     * Minutes". An empty string or a parse failure gives "0 Minutes".
     */
    public static String hoursBalance(String bdate) {
        long between_hour = 0;
        long between_min = 0;
        long between_days = 0;
        do {
            if (0 == bdate.length()) {
                return "0 Minutes";
            }
        } while(false);

        try {
            do {
                if ((bdate.charAt(bdate.length() - 1) == 'Z') || (bdate.charAt(bdate.length() - 1) == 'z')) {
                    bdate = bdate.substring(0, bdate.length() - 1);
                }
                bdate = bdate.replace('T', ' ');
                long smdate = System.currentTimeMillis();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Calendar cal = Calendar.getInstance();
                cal.setTime(sdf.parse(sdf.format(Long.valueOf(smdate))));
                long time1 = cal.getTimeInMillis();
                cal.setTime(sdf.parse(bdate));
                long time2 = cal.getTimeInMillis();
                double between = time2 - time1;
                between_min = new BigDecimal(between / (1000.0 * 60)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                between_hour = new BigDecimal(between / (1000.0 * 3600)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                between_days = new BigDecimal(between / (1000.0 * 86400)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

            } while (false);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        between_min = between_min > 0 ? between_min : 0;
        between_hour = between_hour > 0 ? between_hour : 0;
        between_days = between_days > 0 ? between_days : 0;
        if (between_days > 2)
            return String.format("%d Days", between_days);
        if (between_hour > 2)
            return String.format("%d Hours", between_hour);
        return String.format("%d Minutes", between_min);
    }

    /**
     * Sum of this app's received and sent bytes as TrafficStats counts them for its uid, each
     * divided by 2.6; 2,600,000 received and 1,300,000 sent give 1,000,000 + 500,000 = 1,500,000.
     * The value is cumulative, so callers subtract a baseline.
     */
    public float getTraffic() {
        int id = android.os.Process.myUid();
        float rtotal = TrafficStats.getUidRxBytes(id);
        float ttotal = TrafficStats.getUidTxBytes(id);

        rtotal = (float) (rtotal / 2.6);
        ttotal = (float) (ttotal / 2.6);
        return rtotal + ttotal;
    }

    /**
     * Takes separate received and sent baselines with the same 2.6 division, truncated to long, so
     * setTrafficData can report per-direction amounts since the connection began.
     */
    public void saveTrafficInfo(){
        int id = android.os.Process.myUid();
        long rtotal = TrafficStats.getUidRxBytes(id);
        long ttotal = TrafficStats.getUidTxBytes(id);

        traffic_r1 = (long)(rtotal/2.6);
        traffic_w1 = (long)(ttotal/2.6);
    }
    /**
     * Shows traffic since the baseline in MB with two decimals: a baseline of 1,000,000 and a
     * current total of 3,097,152 give 2,097,152 / 1,048,576 = 2.00 MB. It also updates traffic_r
     * and traffic_w for the disconnect report.
     */
    public void setTrafficData() {
        DecimalFormat df = new DecimalFormat("#0.00");
        int id = android.os.Process.myUid();
        float rtotal = TrafficStats.getUidRxBytes(id);
        float ttotal = TrafficStats.getUidTxBytes(id);
        rtotal = (float)(rtotal/2.6);
        ttotal = (float)(ttotal/2.6);
        float presentTraffic = rtotal + ttotal;
        float traffic = presentTraffic - traffic1;

        traffic_r = (long)rtotal - traffic_r1;
        traffic_w = (long)ttotal - traffic_w1;
        mContext = df.format(traffic / (1024 * 1024));
        mTraffic.setText(mContext + " MB" );
    }

    /**
     * 开启定时器
     */
    private void startTimer() {
        // One-shot timeout 70 seconds after a start; the timer thread only posts a message, and
        // mHandler does the UI work. stopTimer, on the TUN notice or in the handler, cancels it.
        tTimer = new Timer();
        mTask = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                mHandler.sendMessage(message);
            }
        };
        /**
         * 多久还未连接成功 定时器会回调
         */
        tTimer.schedule(mTask, 70 * 1000);
    }

    /**
     * 关闭定时器
     */
    private void stopTimer(){
        // Cancels and clears both the timer and its task; with no timer present it does nothing.
        if(tTimer != null){
            tTimer.cancel();
            tTimer = null;
        }

        if(mTask != null){
            mTask.cancel();
            mTask = null;
        }
    }


    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * constructs the fragment.
     */
    final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The timeout acts only if the start is still at STARTUP_BEGIN, that is, no TUN or
            // NATT notice moved it to WORKING. It sends a close, resets the UI unless the process
            // still runs, in which case the service-end notice resets it later, and shows the
            // timeout dialog when MainActivity exists.
            if (STATUS_APPX_STARTUP_BEGIN == mStatus) {
                stopTimer();
                AlwayshomeApplication.getInstance().sendInnerBroadcast(new Intent("com.mellelia.eng.alwayshome.autoAppX.Broadcast.close"));
                if (!isAppxServiceRunning()) {
                    revert();
                }

                if (MainActivity.instance == null)
                    return;

                mErrDialog = new HintDialog(MainActivity.instance);
                mErrDialog.setTitle("Error");
                if (isAdded())
                    mErrDialog.setContent(getResources().getString(R.string.timeout_msg));
                mErrDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((null != mErrDialog) && mErrDialog.isShowing()) {
                            mErrDialog.dismiss();
                            mErrDialog = null;
                        }
                    }
                });
                mErrDialog.show();
            }
        }
    };


    /**
     * Runs from init. When MainActivity was opened with isFromBoot, the status becomes
     * STARTUP_PREPARE_FROM_BOOT, BootService is stopped and bootStartTask runs a second later.
     */
    void appBootStart() {
        boolean isFromBoot = MainActivity.instance.getIntent().getBooleanExtra("isFromBoot", false);
        // only start once while preparing from boot
        if (isFromBoot && (STATUS_STARTUP_PREPARE_FROM_BOOT != mStatus)) {
            mStatus = STATUS_STARTUP_PREPARE_FROM_BOOT;

            getContext().stopService(new Intent(getContext(), BootService.class));

            ThreadUtil.getUiHandler().postDelayed(bootStartTask, 1000);
        }
    }

    /**
     * Boot auto-start loop that acts only while the status is still STARTUP_PREPARE_FROM_BOOT, so
     * any other start or stop ends it. Each run fetches user info; a Normal plan connects through
     * onVPN unless the account's service is marked in use, which retries in 10 seconds, and a
     * failed answer retries in 10 seconds while the user is logged in. NoPlan and Expired show the
     * plan dialogs and end the loop.
     */
    Runnable bootStartTask = new Runnable() {
        Runnable my = this;
        BaseHttpCallback<BaseHttpResponse<UserDetail>> baseHttpCallback = new BaseHttpCallback<BaseHttpResponse<UserDetail>>() {
            @Override
            public void onSuccess(Call<BaseHttpResponse<UserDetail>> call, Response<BaseHttpResponse<UserDetail>> response) {
                // Removing pending copies first keeps a single retry chain when an answer and a
                // scheduled retry overlap.
                ThreadUtil.getUiHandler().removeCallbacks(my);

                if (STATUS_STARTUP_PREPARE_FROM_BOOT != mStatus)
                    return;

                UserManager.setUserData(response.body().data);
                String tmep = UserManager.getUserData().plan_status;
                String status = tmep;
                switch (status) {
                    case "NoPlan":
                        MainActivity.instance.showPlanDialog(NOPLan, NEWPLAN);

                        break;

                    case "Normal":
                        if (UserManager.getUserData().service_in_use.equals("true")) {
                            //等等再试
                            ThreadUtil.getUiHandler().postDelayed(my, 10000);
                        }
                        else
                            onVPN();
                        break;

                    case "Expired":
                        MainActivity.instance.showPlanDialog(EXPIRED, GETPLAN);

                        break;
                }

            }

            @Override
            public void onFail(Call<BaseHttpResponse<UserDetail>> call, Response<BaseHttpResponse<UserDetail>> response) {
                super.onFail(call, response);

                if ((STATUS_STARTUP_PREPARE_FROM_BOOT == mStatus) && UserManager.isLogin) {
                    ThreadUtil.getUiHandler().removeCallbacks(my);
                    ThreadUtil.getUiHandler().postDelayed(my, 10000);
                }
            }
        };

        @Override
        public void run() {
            // The run checks the status too, so a retry posted before another start changed the
            // status sends nothing.
            if (STATUS_STARTUP_PREPARE_FROM_BOOT == mStatus)
                HttpExcutor.getInstance().getUserSerivces().getUserInfo(username, "Android", "", ToolUtils.isThunderSurf()?"thundersurf":"", AppConstant.device_id).enqueue(baseHttpCallback);
        }
    };


    /**
     * Looks up the process name the manifest assigns to AppxService, then reports whether a
     * running app process has that name. If the service entry is not found, pname stays empty and
     * the result is false.
     */
    private boolean isAppxServiceRunning(){

        String pname = "";
        try {
            // The application, not getContext(): the watchdog thread calls this after a detach too.
            PackageInfo pi = AlwayshomeApplication.getInstance().getPackageManager().getPackageInfo(AlwayshomeApplication.getInstance().getPackageName(), PackageManager.GET_SERVICES);
            ServiceInfo[] si = pi.services;
            for(ServiceInfo info:si){
                if(info.name.equals("com.tornevo.service.AppxService")){
                    pname= info.processName;
                }
            }
        } catch (Exception e) {

        }
        boolean isAppRunning = false;

        ActivityManager mActivityManager = (ActivityManager) AlwayshomeApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The loop stops at the first match; isAppRunning holds the last comparison, which is
            // true only after a break.
            isAppRunning = appProcess.processName.equals(pname);
            if(isAppRunning) break;
        }
        return isAppRunning;
    }

    /**
     * Returns everything to idle: animation, stopped clock, zeroed texts, status CLOSE and a close
     * broadcast. The startup timeout is left running; if it fires later it finds CLOSE and does
     * nothing.
     */
    private void revert() {
        mAnimHelper.revert();
        ThreadUtil.getUiHandler().removeCallbacks(timerTask);
        mTimerTv.setText("00:00:00");
        mTraffic.setText("0.00 MB");
        mStatus = STATUS_APPX_CLOSE;
        AlwayshomeApplication.getInstance().sendInnerBroadcast(new Intent("com.mellelia.eng.alwayshome.autoAppX.Broadcast.close"));
    }
    
    /**
     * The control is made INVISIBLE, not GONE, so the layout keeps its space; performClick still
     * runs its listener, which is how performAutoConnectIfNeeded starts a connection with the
     * control hidden.
     */
    private void hideVpnControls() {
        if (ToolUtils.isThunderSurf()) {
            View circular = mView.findViewById(R.id.circular);
            if (circular != null) {
                circular.setVisibility(View.INVISIBLE);
            }
        } else {
            View wave = mView.findViewById(R.id.wave);
            if (wave != null) {
                wave.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Checks twice, now and after 2 seconds, so a connection already running or an animation
     * already past NO_ACTION is not started again. The simulated click goes through onClick, so
     * the same login, expiry and plan checks apply as for a real tap.
     */
    private void performAutoConnectIfNeeded() {
        // Check if VPN is not already connected
        if (!isAppxServiceRunning() && mAnimHelper.getStatus() == AnimationHelper.NO_ACTION) {
            Log.i("AutoConnect", "VPN not connected, starting auto-connect in 2 seconds...");
            
            ThreadUtil.getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAppxServiceRunning() && mAnimHelper.getStatus() == AnimationHelper.NO_ACTION) {
                        Log.i("AutoConnect", "Performing auto-connect by simulating button click");
                        // Simulate button click based on app type
                        if (ToolUtils.isThunderSurf()) {
                            View circular = mView.findViewById(R.id.circular);
                            if (circular != null) {
                                circular.performClick();
                            }
                        } else {
                            View wave = mView.findViewById(R.id.wave);
                            if (wave != null) {
                                wave.performClick();
                            }
                        }
                    }
                }
            }, 2000); // 2 second delay
        }
    }
    
    /**
     * Posted three seconds after each TUN or NATT notice, including those that follow a watchdog
     * relaunch, so the page opens again after each reconnect. The address goes to WebViewActivity
     * in the "url" extra; if that launch throws, the same address is offered to any app handling
     * ACTION_VIEW, and a second failure is only logged.
     */
    private void openLiveGoodWebView() {
        try {
            Log.i("AutoConnect", "Opening livegood.com webview after VPN connection");
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url", "https://livegood.com");
            startActivity(intent);
            Log.i("AutoConnect", "Successfully launched livegood.com WebView");
        } catch (Exception e) {
            Log.e("AutoConnect", "Failed to open livegood.com webview: " + e.getMessage());
            e.printStackTrace();
            
            // Fallback: try to open in browser
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://livegood.com"));
                startActivity(browserIntent);
                Log.i("AutoConnect", "Fallback: Opened livegood.com in browser");
            } catch (Exception browserException) {
                Log.e("AutoConnect", "Failed to open livegood.com in browser: " + browserException.getMessage());
                browserException.printStackTrace();
            }
        }
    }

    /**
     * Sends one log line for a user as soon as it is constructed. A stored log_info of "False"
     * suppresses the send. A success stores the server's reply in log_info, which later runs
     * check; a failure reposts after delay while count is below maxCount, so at most three sends
     * happen: counts 0, 1 and 2 send, and the failure after the third finds count 3 and stops.
     */
    public  class LogReport {
        private String username;
        private int delay, maxCount;
        private String log_entry;
        private int count = 0;
        private Runnable task = new Runnable() {
            Runnable my = this;
            BaseHttpCallback<BaseHttpResponse<String>> http = new BaseHttpCallback<BaseHttpResponse<String>>() {
                @Override
                public void onSuccess(Call<BaseHttpResponse<String>> call, Response<BaseHttpResponse<String>> response) {
                    ThreadUtil.getUiHandler().removeCallbacks(my);
                    PreferencesUtils.putString(getContext(), R.string.log_info, response.body().data);
                }

                @Override
                public void onFailure(Call<BaseHttpResponse<String>> call, Throwable t) {
                    t.printStackTrace();
                    ThreadUtil.getUiHandler().removeCallbacks(my);
                    if (count < maxCount)
                        ThreadUtil.getUiHandler().postDelayed(my, delay);
                    else {
                        if (t instanceof ConnectException) {
                        }
                    }
                }
            };
            @Override
            public void run() {
                do {
                    String userData =  PreferencesUtils.getString(getContext(),R.string.log_info);

                    if(userData.equals("False")) {
                        return;
                    }
                } while(false);
                HttpExcutor.getInstance().getUserSerivces().log_receiver(username, log_entry).enqueue(http);
                count++;
            }
        };

        public LogReport(String username, String logEntry) {
            this.username = username;
            log_entry = logEntry;
            // delay and maxCount are fixed at 1 second and 3, and the first send is queued with no
            // delay.
            delay = 1 * 1000;
            maxCount = 3;
            ThreadUtil.getUiHandler().postDelayed(task, 0);
        }
    }
}
