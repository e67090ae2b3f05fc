/*
 * Shows a live status screen with three panels: VPN state and connected time, subscription access,
 * and public IP with a round-trip time. onCreate binds the views, builds two self-reposting
 * runnables on one main-thread Handler and draws every panel once; onResume starts both loops and
 * onPause stops them. The one-second loop polls the SDK and, unless the connected state changed,
 * updates just the duration. The ten-second loop reruns the subscription check and the network
 * probes. The connection start time is read from the VpnConnectionStatus preferences file, which
 * this class never writes; the network probes run on a fresh background thread and post their
 * results back through runOnUiThread.
 */
package com.mellelia.eng.alwayshome.client.subscription.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.api.ApiClient;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;
import com.mellelia.eng.alwayshome.sdk.HomingSdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Connection Status and Diagnostics Activity
 * Shows detailed connection information, subscription status, and network diagnostics
 */
public class ConnectionStatusActivity extends AppCompatActivity {
    private static final String TAG = "ConnectionStatus";
    
    /**
     * View references stay null until initViews runs, so every update method depends on onCreate
     * having bound them first.
     */
    private ImageView mVpnStatusIcon;
    private TextView mVpnStatusText;
    private TextView mVpnDuration;
    private TextView mVpnServerInfo;
    
    private ImageView mSubscriptionStatusIcon;
    private TextView mSubscriptionStatusText;
    private TextView mSubscriptionDetails;
    
    private TextView mIpAddress;
    private TextView mConnectionSpeed;
    private TextView mLastUpdated;
    
    private SessionManager mSessionManager;
    private Handler mHandler;
    /**
     * Both loop runnables repost themselves on mHandler, so they keep running only between
     * onResume and onPause.
     */
    private Runnable mUpdateTask;
    private Runnable mVpnTimerTask;
    private long mConnectionStartTime;
    /**
     * Read by mUpdateTask to skip a tick; it is set true only inside updateAllStatus.
     */
    private boolean mIsUpdating = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_status);
        
        mSessionManager = new SessionManager(this);
        // A no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread, so every runnable posted through it may touch views directly.
        mHandler = new Handler();
        
        // Get VPN connection start time from SharedPreferences
        android.content.SharedPreferences prefs = getSharedPreferences("VpnConnectionStatus", MODE_PRIVATE);
        mConnectionStartTime = prefs.getLong("vpn_start_time", System.currentTimeMillis());
        
        // Order matters: the view fields must be bound before updateAllStatus writes to them, and
        // both runnables must exist before onResume posts them.
        initViews();
        setupUpdateTask();
        setupVpnTimer();
        // Draws every panel once at creation; onResume then posts both loops immediately, so the
        // subscription check and network probes run a second time right after this one.
        updateAllStatus();
    }
    
    private void initViews() {
        // Back button
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        // VPN Status
        mVpnStatusIcon = (ImageView) findViewById(R.id.vpn_status_icon);
        mVpnStatusText = (TextView) findViewById(R.id.vpn_status_text);
        mVpnDuration = (TextView) findViewById(R.id.vpn_duration);
        mVpnServerInfo = (TextView) findViewById(R.id.vpn_server_info);
        
        // Subscription Status
        mSubscriptionStatusIcon = (ImageView) findViewById(R.id.subscription_status_icon);
        mSubscriptionStatusText = (TextView) findViewById(R.id.subscription_status_text);
        mSubscriptionDetails = (TextView) findViewById(R.id.subscription_details);
        
        // Network Info
        mIpAddress = (TextView) findViewById(R.id.ip_address);
        mConnectionSpeed = (TextView) findViewById(R.id.connection_speed);
        mLastUpdated = (TextView) findViewById(R.id.last_updated);
        
        // Refresh button
        findViewById(R.id.refresh_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsUpdating = false; // Force refresh
                updateAllStatus();
            }
        });
    }
    
    /**
     * Periodic refresh of subscription, network and timestamp, every 10 seconds. VPN icon and text
     * are not refreshed here.
     */
    private void setupUpdateTask() {
        mUpdateTask = new Runnable() {
            @Override
            public void run() {
                if (!mIsUpdating) {
                    updateSubscriptionStatus();
                    updateNetworkInfo();
                    updateLastUpdatedTime();
                }
                // Reposts even when the update was skipped, so the loop keeps its ten-second
                // cadence until onPause removes it.
                mHandler.postDelayed(this, 10000); // Update every 10 seconds
            }
        };
    }
    
    /**
     * One-second tick that keeps the duration text live and notices a connect or disconnect.
     */
    private void setupVpnTimer() {
        mVpnTimerTask = new Runnable() {
            @Override
            public void run() {
                // Update VPN duration only (real-time timer)
                updateVpnStatusOnly();
                // Both loops post to the same main-thread handler, so this tick and the ten-second
                // task never run at the same time.
                mHandler.postDelayed(this, 1000); // Update every second
            }
        };
    }
    
    /**
     * Full refresh; the VPN icon and status text are otherwise redrawn only when the one-second tick
     * sees the state change. The flag is cleared as soon as the calls return, before any network
     * or subscription result arrives.
     */
    private void updateAllStatus() {
        mIsUpdating = true;
        updateVpnStatus();
        updateSubscriptionStatus();
        updateNetworkInfo();
        updateLastUpdatedTime();
        mIsUpdating = false;
    }
    
    /**
     * When the VPN has connected or disconnected since the last full redraw, redraws the whole VPN
     * status; otherwise only the duration while connected. Exceptions are swallowed because this
     * runs every second.
     */
    private void updateVpnStatusOnly() {
        try {
            // Use HomingSdk to check actual VPN status
            boolean isVpnConnected = HomingSdk.isVpnWorking();
            
            // Compares the SDK's answer with the label rather than a stored flag; only
            // updateVpnStatus writes "Connected", so any other label counts as disconnected. A
            // "Status unknown" label therefore stays while the SDK reports disconnected, and is
            // replaced only when it reports connected or a full refresh runs.
            if (isVpnConnected != "Connected".contentEquals(mVpnStatusText.getText())) {
                updateVpnStatus();
            } else if (isVpnConnected) {
                // Update only the duration (for real-time timer)
                android.content.SharedPreferences prefs = getSharedPreferences("VpnConnectionStatus", MODE_PRIVATE);
                // The start time is re-read from preferences on every tick rather than cached, so
                // a changed value appears within a second; a missing key falls back to now, which
                // displays 00:00.
                long vpnStartTime = prefs.getLong("vpn_start_time", System.currentTimeMillis());
                long duration = System.currentTimeMillis() - vpnStartTime;
                mVpnDuration.setText(formatDuration(duration));
            }
        } catch (Exception e) {
            // Ignore errors in timer
        }
    }
    
    /**
     * Redraws the whole VPN panel from the SDK's current answer. Both branches hide the
     * server-info view, so it is never shown from here. If the SDK call throws, the icon and label
     * switch to an unknown state but the duration text keeps whatever it showed before.
     */
    private void updateVpnStatus() {
        try {
            // Use HomingSdk to check actual VPN status
            boolean isVpnConnected = HomingSdk.isVpnWorking();
            
            if (isVpnConnected) {
                mVpnStatusIcon.setImageResource(R.drawable.ic_check_circle);
                mVpnStatusIcon.setColorFilter(getResources().getColor(android.R.color.holo_green_dark));
                mVpnStatusText.setText("Connected");
                mVpnStatusText.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                
                // Calculate and display connection duration
                android.content.SharedPreferences prefs = getSharedPreferences("VpnConnectionStatus", MODE_PRIVATE);
                long vpnStartTime = prefs.getLong("vpn_start_time", System.currentTimeMillis());
                long duration = System.currentTimeMillis() - vpnStartTime;
                mVpnDuration.setText(formatDuration(duration));
                
                mVpnServerInfo.setVisibility(View.GONE);
            } else {
                mVpnStatusIcon.setImageResource(R.drawable.ic_error);
                mVpnStatusIcon.setColorFilter(getResources().getColor(R.color.error_red));
                mVpnStatusText.setText("Disconnected");
                mVpnStatusText.setTextColor(getResources().getColor(R.color.error_red));
                mVpnDuration.setText("Not connected");
                mVpnServerInfo.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking VPN status: " + e.getMessage());
            mVpnStatusIcon.setImageResource(R.drawable.ic_error);
            mVpnStatusIcon.setColorFilter(getResources().getColor(R.color.error_red));
            mVpnStatusText.setText("Status unknown");
            mVpnStatusText.setTextColor(getResources().getColor(R.color.livegood_text_secondary));
        }
    }
    
    /**
     * Without a login it draws the not-logged-in state and sends no request. Otherwise it starts
     * an asynchronous access check and returns at once; the panel keeps its previous contents
     * until a callback redraws it. Each call builds a new ApiClient, so every ten-second tick and
     * every refresh issues its own request.
     */
    private void updateSubscriptionStatus() {
        if (!mSessionManager.isLoggedIn()) {
            mSubscriptionStatusIcon.setImageResource(R.drawable.ic_error);
            mSubscriptionStatusIcon.setColorFilter(getResources().getColor(R.color.error_red));
            mSubscriptionStatusText.setText("Not logged in");
            mSubscriptionStatusText.setTextColor(getResources().getColor(R.color.error_red));
            mSubscriptionDetails.setText("Please login to check subscription");
            return;
        }
        
        ApiClient apiClient = new ApiClient(this);
        apiClient.checkUserSubscription(new ApiClient.ApiCallback<ApiClient.SubscriptionAccessResponse>() {
            @Override
            public void onSuccess(final ApiClient.SubscriptionAccessResponse response) {
                // The thread that calls back is not fixed by this code, so view changes go through
                // runOnUiThread, which runs at once when already on the main thread and posts
                // otherwise.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isHasAccess()) {
                            mSubscriptionStatusIcon.setImageResource(R.drawable.ic_check_circle);
                            mSubscriptionStatusIcon.setColorFilter(getResources().getColor(android.R.color.holo_green_dark));
                            mSubscriptionStatusText.setText("Active");
                            mSubscriptionStatusText.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                            
                            // With access but no subscription object there is no end date to count
                            // from, so a generic active message replaces the day count.
                            if (response.getSubscription() != null) {
                                String endDate = response.getSubscription().getEndDate();
                                int daysRemaining = calculateDaysRemaining(endDate);
                                // formatDate parses only yyyy-MM-dd; an end date in any of the
                                // other formats calculateDaysRemaining accepts is shown exactly as
                                // received.
                                String formattedDate = formatDate(endDate);
                                String details = String.format("✓ Active Subscription\n\nExpires in %d days\n%s", daysRemaining, formattedDate);
                                mSubscriptionDetails.setText(details);
                            } else {
                                mSubscriptionDetails.setText("✓ Active Subscription\n\nSubscription is currently active");
                            }
                        } else {
                            mSubscriptionStatusIcon.setImageResource(R.drawable.ic_error);
                            mSubscriptionStatusIcon.setColorFilter(getResources().getColor(R.color.error_red));
                            mSubscriptionStatusText.setText("Expired");
                            mSubscriptionStatusText.setTextColor(getResources().getColor(R.color.error_red));
                            mSubscriptionDetails.setText("Subscription renewal required");
                        }
                    }
                });
            }
            
            @Override
            public void onError(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSubscriptionStatusIcon.setImageResource(R.drawable.ic_error);
                        mSubscriptionStatusIcon.setColorFilter(getResources().getColor(R.color.livegood_text_secondary));
                        mSubscriptionStatusText.setText("Status unknown");
                        mSubscriptionStatusText.setTextColor(getResources().getColor(R.color.livegood_text_secondary));
                        // The error text from ApiClient is shown to the user unchanged after the
                        // prefix.
                        mSubscriptionDetails.setText("Error: " + error);
                    }
                });
            }
        });
    }
    
    /**
     * Each call starts a new thread that runs both probes one after the other, then posts both
     * results in a single UI update. Each request has a 5-second connect and a 5-second read
     * timeout, so on a slow network a thread may still be running when the next ten-second tick
     * starts another, and onPause does not stop a thread already started.
     */
    private void updateNetworkInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Get IP address
                final String ip = getCurrentIP();
                
                // Test connection speed to Google
                final long speed = testConnectionSpeed();
                
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIpAddress.setText("IP: " + ip);
                        // Any non-positive value, including the -1 that testConnectionSpeed
                        // returns on an exception, is shown as a failed test.
                        if (speed > 0) {
                            mConnectionSpeed.setText("Speed: " + speed + " ms");
                        } else {
                            mConnectionSpeed.setText("Speed: Test failed");
                        }
                    }
                });
            }
        }).start();
    }
    
    /**
     * Returns the first line of the response body, trimmed. A non-200 status, a timeout, an empty
     * body (readLine returns null, so trim throws) or any other exception all yield the text
     * Unknown.
     */
    private String getCurrentIP() {
        try {
            URL url = new URL("https://api.ipify.org");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String ip = reader.readLine().trim();
                reader.close();
                return ip;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting IP: " + e.getMessage());
        }
        return "Unknown";
    }
    
    /**
     * Measures wall-clock time for one HEAD request: getResponseCode forces the connect, so the
     * figure includes DNS lookup, TCP and TLS setup and the wait for the status line, not
     * throughput. Any HTTP status counts as a result; only an exception, such as hitting a
     * 5-second limit, returns -1.
     */
    private long testConnectionSpeed() {
        try {
            long startTime = System.currentTimeMillis();
            URL url = new URL("https://www.google.com");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.getResponseCode();
            long endTime = System.currentTimeMillis();
            return endTime - startTime;
        } catch (Exception e) {
            Log.e(TAG, "Error testing speed: " + e.getMessage());
            return -1;
        }
    }
    
    private void updateLastUpdatedTime() {
        // HH gives a 24-hour clock, so an afternoon refresh reads like 14:05:09.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        mLastUpdated.setText("Last updated: " + sdf.format(new Date()));
    }
    
    /**
     * Splits milliseconds into whole units by truncating division and shows hours only when there
     * is at least one. Example: 3,725,000 ms gives 3725 s, 62 min and 1 h, shown as 01:02:05;
     * 125,000 ms gives 2 min and 125 % 60 = 5 s, shown as 02:05. Hours are not wrapped into days,
     * so 30 hours shows as 30:00:00.
     */
    private String formatDuration(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes % 60, seconds % 60);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds % 60);
        }
    }
    
    /**
     * The first format that parses wins, so order matters. DateFormat.parse does not need to
     * consume the whole string, so a date-time string matches the first pattern and its time part
     * is dropped. Slash dates are tried as month-first before day-first; a date that is not valid
     * month-first falls through to day-first.
     */
    private int calculateDaysRemaining(String endDate) {
        try {
            // Try multiple date formats
            SimpleDateFormat[] formats = {
                new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
                new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()),
                new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            };
            
            // Stays null until a pattern parses; the break keeps the first match.
            Date expireDate = null;
            for (SimpleDateFormat format : formats) {
                // Strict, so a day-first date with a day above 12 is not read month-first.
                format.setLenient(false);
                try {
                    expireDate = format.parse(endDate);
                    break;
                } catch (ParseException e) {
                    // Try next format
                    continue;
                }
            }
            
            // Reached only when every pattern threw ParseException; any other exception is caught
            // by the outer handler below, which also returns 0.
            if (expireDate == null) {
                Log.e(TAG, "Could not parse date with any format: " + endDate);
                return 0;
            }
            
            // Calculate using proper date arithmetic
            Date currentDate = new Date();
            // Integer division truncates, so an expiry 47 hours ahead gives 1 day. A date-only
            // string parses to local midnight, so an end date of tomorrow checked at 15:00 is 9
            // hours away and gives 0. The divisor 86,400,000 fits in an int, so the product does
            // not overflow.
            long diffInDays = (expireDate.getTime() - currentDate.getTime()) / (1000 * 60 * 60 * 24);
            
            Log.d(TAG, "Date calculation: endDate=" + endDate + ", parsed=" + expireDate + ", days=" + diffInDays);
            
            // An expiry already past gives a negative difference, which is clamped here so the
            // text never shows negative days.
            return (int) Math.max(0, diffInDays);
        } catch (Exception e) {
            Log.e(TAG, "Error calculating days remaining for date: " + endDate, e);
            return 0;
        }
    }
    
    /**
     * Turns a yyyy-MM-dd string into a month-name form in the default locale, with a short month,
     * two-digit day and four-digit year. The input format is lenient by default, so out-of-range
     * fields roll over instead of failing; text that does not begin with a yyyy-MM-dd date fails
     * to parse and is returned unchanged.
     */
    private String formatDate(String dateStr) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
            Date date = inputFormat.parse(dateStr);
            return outputFormat.format(date);
        } catch (ParseException e) {
            Log.e(TAG, "Error formatting date: " + dateStr, e);
            return dateStr;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Both loops start immediately on every resume. Since everything here runs on the main
        // thread, neither task can be mid-run when onPause removes its pending repost.
        mHandler.post(mUpdateTask);
        mHandler.post(mVpnTimerTask);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mUpdateTask);
        mHandler.removeCallbacks(mVpnTimerTask);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Drops anything still queued on mHandler; results posted with runOnUiThread go
            // through the activity's own handler and are not affected.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
