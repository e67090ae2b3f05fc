/*
 * Runs a subscription purchase screen. On creation it loads the annual price and asks the server
 * whether the user already has access, then shows the answer on a subscription card. Tapping
 * subscribe fetches the price again (or falls back to a fixed amount), creates a subscription,
 * creates a payment for the returned subscription id, and opens the payment URL in an external
 * viewer. Two main-looper Handler loops then poll the server: one every 10 seconds for payment and
 * access, and one every 3 seconds for access after a completed payment is seen. When access is
 * reported, the screen shows success and, after two seconds, returns to the main activity. The
 * callbacks share currentPaymentId, currentState, the attempt counters and the in-flight flags.
 */
package com.mellelia.eng.alwayshome.client.subscription.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.api.ApiClient;
import com.mellelia.eng.alwayshome.client.api.CreatePaymentRequest;
import com.mellelia.eng.alwayshome.client.main.EnhancedMainActivity;
import com.mellelia.eng.alwayshome.client.subscription.utils.AppState;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SubscriptionActivity extends AppCompatActivity {

    /**
     * Log tag used by every diagnostic message in this activity.
     */
    private static final String TAG = "SubscriptionActivity";

    // UI Components
    private TextView buttonSubscribe;
    /**
     * Shown and hidden only through setLoading, which also flips the subscribe button's enabled
     * state in the same call.
     */
    private ProgressBar progressBar;

    // Status Components
    private CardView cardViewStatus;
    private TextView textViewStatusTitle;
    private TextView textViewStatusMessage;
    /**
     * Visible only when showStatusCard gets a title that matches its keyword test while a payment
     * id exists; it triggers a one-off payment check.
     */
    private TextView buttonCheckPayment;

    // Subscription Status Card Components
    private CardView cardViewSubscriptionStatus;
    private TextView textSubscriptionStatusTitle;
    private TextView textSubscriptionDetails;
    private TextView textExpirationDate;

    // API Client
    private ApiClient apiClient;
    private SessionManager sessionManager;

    // State management
    private String currentPaymentId;
    /**
     * Stays null until the first startPaymentStatusChecking call. The manual check button and
     * onResume test this null to decide whether to start the loop, and stopPaymentStatusChecking
     * removes callbacks but never clears the reference.
     */
    private Handler paymentCheckHandler;
    /**
     * Runs checkBothStatuses, which reposts this same runnable at its end; checkPaymentStatus also
     * reposts it, so either path leads back into checkBothStatuses.
     */
    private Runnable paymentCheckRunnable;
    /**
     * The two limits together cover 30 attempts spaced 10000 ms apart, about 300 s.
     * checkBothStatuses and checkPaymentStatus share the one counter, paymentCheckCount.
     */
    private static final int PAYMENT_CHECK_INTERVAL = 10000; // 10 seconds
    private static final int MAX_PAYMENT_CHECKS = 30; // 5 minutes total

    private Handler subscriptionCheckHandler;
    private Runnable subscriptionCheckRunnable;
    /**
     * Activation polling after a completed payment: 20 attempts spaced 3000 ms apart give about 60
     * s before the timeout card.
     */
    private static final long SUBSCRIPTION_CHECK_INTERVAL = 3000; // 3 seconds
    private static final int MAX_SUBSCRIPTION_CHECKS = 20; // 1 minute total

    /**
     * Written first by updateUIForState and read by onResume, which resumes payment checks only
     * while this is PROCESSING_PAYMENT.
     */
    private AppState currentState = AppState.CHECKING_SUBSCRIPTION;
    /**
     * Used until a pricing reply overwrites it; with no reply, the button reads "$0.10 USD".
     * handlePricingError sends its own fallback amount without changing these two fields.
     */
    private double currentPrice = 0.10; // Default 10 cents
    private String currentCurrency = "USD"; // Default currency
    private int paymentCheckCount = 0;
    /**
     * These flags are cleared directly inside the API callbacks of checkBothStatuses and
     * checkPaymentStatus, outside runOnUiThread, so the write may come from another thread;
     * volatile makes it visible to the UI thread.
     */
    private volatile boolean isCheckingPayment = false;
    private volatile boolean isCheckingSubscription = false;

    /**
     * Reset to 0 by each startSubscriptionStatusChecking call and incremented once per
     * checkSubscriptionStatus run.
     */
    private int subscriptionCheckCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initializeViews, because findViewById searches only the
        // current content view.
        setContentView(R.layout.activity_subscription);

        // Initialize services
        apiClient = new ApiClient(this);
        // Both services take this activity as their context and are created before any method
        // below issues a request.
        sessionManager = new SessionManager(this);

        // Views must be bound before setupClickListeners and updateUIForState, which dereference
        // buttonSubscribe and the other fields directly.
        initializeViews();
        setupClickListeners();

        // Start with checking subscription state
        updateUIForState(AppState.CHECKING_SUBSCRIPTION);

        // Fetch pricing and check subscription
        fetchPricingInfo();
        // Both requests are asynchronous and their replies can arrive in either order. The pricing
        // reply rewrites the button label whatever state the screen is in, and the access reply
        // picks the state.
        checkExistingSubscription();
    }

    /**
     * Each id except back_button must exist in activity_subscription. A missing view leaves its
     * field null, and the later setText or setVisibility call on it would throw.
     */
    private void initializeViews() {
        // Main UI Components
        buttonSubscribe = findViewById(R.id.buttonSubscribe);
        progressBar = findViewById(R.id.progressBar);

        // Status Components
        cardViewStatus = findViewById(R.id.cardViewStatus);
        textViewStatusTitle = findViewById(R.id.textViewStatusTitle);
        textViewStatusMessage = findViewById(R.id.textViewStatusMessage);
        buttonCheckPayment = findViewById(R.id.buttonCheckPayment);

        // Subscription Status Card
        cardViewSubscriptionStatus = findViewById(R.id.cardViewSubscriptionStatus);
        textSubscriptionStatusTitle = findViewById(R.id.textSubscriptionStatusTitle);
        textSubscriptionDetails = findViewById(R.id.textSubscriptionDetails);
        textExpirationDate = findViewById(R.id.textExpirationDate);
    }

    private void setupClickListeners() {
        // Back button click listener
        View backButton = findViewById(R.id.back_button);
        // back_button is the only view looked up with a null check, so a layout without it still
        // works.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish(); // Close this activity and return to previous screen
                }
            });
        }
        // Subscribe button click listener
        buttonSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until a later setLoading(false) or updateUIForState
                // call turns it back on.
                buttonSubscribe.setEnabled(false); // Prevent double-clicks
                initiatePayment();
            }
        });

        // Check payment button click listener
        buttonCheckPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPaymentId != null) {
                    showStatusCard("Payment Check", "Checking payment status...");
                    // Resetting is required because a finished automatic loop leaves the count at
                    // 30, and checkPaymentStatus would then go straight to its timeout branch. For
                    // example, count 30 becomes 0, and this check becomes attempt 1.
                    paymentCheckCount = 0; // Reset counter for manual check
                    checkPaymentStatus();

                    // Also restart automatic checking if not already running
                    if (paymentCheckHandler == null) {
                        // Runs only if the loop was never started in this activity instance; after
                        // a stop the handler is still non-null, so this branch is skipped.
                        startPaymentStatusChecking();
                    }
                } else {
                    Toast.makeText(SubscriptionActivity.this, "No active payment to check", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void fetchPricingInfo() {
        // The callback may run off the UI thread, so all view and field updates are wrapped in
        // runOnUiThread.
        apiClient.fetchPricing(new ApiClient.ApiCallback<ApiClient.PricingResponse>() {
            @Override
            public void onSuccess(ApiClient.PricingResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Either a false success flag or missing pricing leaves the defaults and
                        // the current label untouched.
                        if (response.isSuccess() && response.getPricing() != null) {
                            ApiClient.PricingResponse.Pricing.PriceInfo annualPrice = response.getPricing().getAnnual();
                            if (annualPrice != null) {
                                currentPrice = annualPrice.getAmount();
                                currentCurrency = annualPrice.getCurrency();
                                // CNY is shown with ¥ and any other currency with $. For example,
                                // amount 0.7 in CNY gives "Buy One Year Subscription - ¥0.70 CNY",
                                // because %.2f pads to two decimals.
                                String displayCurrency = currentCurrency.equals("CNY") ? "¥" : "$";
                                buttonSubscribe.setText(String.format("Buy One Year Subscription - %s%.2f %s",
                                    displayCurrency, currentPrice, currentCurrency));
                            }
                        }
                    }
                });
            }
            // A failure here is only logged, so the label keeps its current text until a later
            // pricing reply or state change rewrites it.
            @Override
            public void onError(String error) {
                // Log error but don't show to user on startup
                Log.w(TAG, "Failed to fetch pricing on startup: " + error);
            }
        });
    }

    private void checkExistingSubscription() {
        updateUIForState(AppState.CHECKING_SUBSCRIPTION);
        // currentPaymentId is still null at this point, so showStatusCard hides the check-payment
        // button.
        showStatusCard("🔍 Checking Subscription", "Verifying your VPN access status...");

        apiClient.checkUserSubscription(new ApiClient.ApiCallback<ApiClient.SubscriptionAccessResponse>() {
            @Override
            public void onSuccess(ApiClient.SubscriptionAccessResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both branches hide the progress card and fill the subscription card;
                        // they differ only in the state set and in which content
                        // showSubscriptionStatusCard chooses. The active state also leaves the buy
                        // button enabled.
                        if (response.isHasAccess()) {
                            // User already has an active subscription
                            updateUIForState(AppState.SUBSCRIPTION_ACTIVE);
                            hideStatusCard();
                            setLoading(false);
                            showSubscriptionStatusCard(response);
                        } else {
                            // User needs subscription
                            updateUIForState(AppState.SUBSCRIPTION_REQUIRED);
                            hideStatusCard();
                            setLoading(false);
                            showSubscriptionStatusCard(response);
                        }
                    }
                });
            }
            // On error no subscription card is shown; the screen falls back to
            // SUBSCRIPTION_REQUIRED, so the buy button is enabled.
            @Override
            public void onError(String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "Failed to check existing subscription: " + error);
                        // Assume user needs subscription if we can't check
                        updateUIForState(AppState.SUBSCRIPTION_REQUIRED);
                        hideStatusCard();
                        setLoading(false);
                    }
                });
            }
        });
    }

    /**
     * Updates the UI based on the current application state.
     * This centralizes all UI state management logic in one place.
     * 
     * @param state The new application state to display
     */
    private void updateUIForState(AppState state) {
        // Stored before the switch so onResume and later callbacks see the newest state.
        currentState = state;

        // Currency symbol for display purposes
        final String cnySymbol = "\u00A5"; // ¥
        
        // SUBSCRIPTION_REQUIRED, SUBSCRIPTION_ACTIVE and ERROR_STATE all produce the same priced
        // label with the button enabled. CHECKING_SUBSCRIPTION and PROCESSING_PAYMENT turn loading
        // on, which disables the button through setLoading.
        switch (state) {
            case CHECKING_SUBSCRIPTION:
                setLoading(true);
                buttonSubscribe.setText("Checking...");
                break;

            case SUBSCRIPTION_REQUIRED:
                setLoading(false);
                // Same currency rule as the pricing callbacks: CNY maps to the ¥ constant and
                // anything else to $.
                String displayCurrency = currentCurrency.equals("CNY") ? cnySymbol : "$";
                buttonSubscribe.setText(String.format("Buy One Year Subscription - %s%.2f %s",
                        displayCurrency, currentPrice, currentCurrency));
                buttonSubscribe.setEnabled(true);
                break;

            case PROCESSING_PAYMENT:
                setLoading(true);
                buttonSubscribe.setText("⏳ Processing Payment...");
                buttonSubscribe.setEnabled(false);
                break;

            case SUBSCRIPTION_ACTIVE:
                setLoading(false);
                buttonSubscribe.setText(String.format("Buy One Year Subscription - %s%.2f %s",
                        currentCurrency.equals("CNY") ? cnySymbol : "$", currentPrice, currentCurrency));
                buttonSubscribe.setEnabled(true);
                break;

            case ERROR_STATE:
                setLoading(false);
                buttonSubscribe.setText(String.format("Buy One Year Subscription - %s%.2f %s", 
                        currentCurrency.equals("CNY") ? cnySymbol : "$", currentPrice, currentCurrency));
                buttonSubscribe.setEnabled(true);
                break;
        }
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses the main screen already in the task and drops the
     * activities above it. finish() removes this screen even when the main screen was not in the back
     * stack.
     */
    private void navigateToMain() {
        Intent intent = new Intent(this, EnhancedMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // The result must be set before finish so that a caller that started this screen for a
        // result receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    private void initiatePayment() {
        // First of three chained asynchronous steps: pricing, then subscription creation, then
        // payment creation. Each step starts only from the success callback of the step before it.
        updateUIForState(AppState.PROCESSING_PAYMENT);
        setLoading(true);

        // Step 1: Fetch pricing info
        showStatusCard("🔄 Fetching Pricing", "Getting current subscription pricing...");

        // The price is fetched again here so the subscription and payment requests carry the
        // server's current annual amount, not the one loaded at startup.
        apiClient.fetchPricing(new ApiClient.ApiCallback<ApiClient.PricingResponse>() {
            @Override
            public void onSuccess(ApiClient.PricingResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing pricing object or a missing annual entry takes the same
                        // fallback path as a network error.
                        if (response.isSuccess() && response.getPricing() != null) {
                            ApiClient.PricingResponse.Pricing.PriceInfo annualPrice = response.getPricing().getAnnual();
                            if (annualPrice != null) {
                                double price = annualPrice.getAmount();
                                String currency = annualPrice.getCurrency();

                                // Update current price and currency and button text
                                currentPrice = price;
                                // Stored so the pending-payment message and the subscription card
                                // show the amount sent to the server.
                                currentCurrency = currency;
                                String displayCurrency = currency.equals("CNY") ? "¥" : "$";
                                buttonSubscribe.setText(String.format("Buy One Year Subscription - %s%.2f %s",
                                    displayCurrency, price, currency));

                                showStatusCard("🚀 Creating Subscription",
                                    String.format("Setting up your annual VPN subscription for %s%.2f...",
                                    displayCurrency, price));

                                // Step 2: Create subscription with fetched price
                                createSubscriptionWithPrice(price, currency);
                            } else {
                                handlePricingError();
                            }
                        } else {
                            handlePricingError();
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handlePricingError();
                    }
                });
            }
        });
    }

    /**
     * The purchase still goes ahead on failure, using 0.70 CNY. currentPrice and currentCurrency
     * keep their earlier values, so later messages built from those fields show those values.
     */
    private void handlePricingError() {
        Log.e(TAG, "Failed to fetch pricing, using default");
        showStatusCard("🚀 Creating Subscription", "Setting up your annual VPN subscription...");
        // Fall back to default pricing
        createSubscriptionWithPrice(0.70, "CNY");
    }

    /**
     * Sends plan "annual" with the given price. On success the reply, price and currency are
     * passed to createPaymentForSubscription on the UI thread; on error the flow ends in
     * ERROR_STATE with a toast.
     */
    private void createSubscriptionWithPrice(double price, String currency) {
        // Step 2: Create subscription
        ApiClient.CreateSubscriptionRequest subscriptionRequest = new ApiClient.CreateSubscriptionRequest("annual", price);

        apiClient.createSubscription(subscriptionRequest, new ApiClient.ApiCallback<ApiClient.SubscriptionResponse>() {
            @Override
            public void onSuccess(ApiClient.SubscriptionResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // price and currency are effectively final parameters captured by the
                        // callback, so the payment step uses exactly the amount the subscription
                        // was created with.
                        createPaymentForSubscription(response, price, currency);
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Loading is turned off and the progress card hidden before the error
                        // state, which also re-enables the buy button for another attempt.
                        setLoading(false);
                        hideStatusCard();
                        Toast.makeText(SubscriptionActivity.this, "Failed to create subscription: " + error, Toast.LENGTH_LONG).show();
                        updateUIForState(AppState.ERROR_STATE);
                    }
                });
            }
        });
    }

    private void createPaymentForSubscription(ApiClient.SubscriptionResponse subResponse, double price, String currency) {
        // The currency rule here uses the currency parameter, not currentCurrency, so after a
        // pricing failure this message shows ¥0.70 CNY.
        showStatusCard("💳 Initiating Payment", String.format("Creating secure Alipay payment for %s%.2f %s...",
            currency.equals("CNY") ? "¥" : "$", price, currency));

        Log.d(TAG, "Subscription created successfully");
        Log.d(TAG, "Message: " + subResponse.getMessage());
        Log.d(TAG, "Next step: " + subResponse.getNextStep());

        // Step 3: Create payment using the returned subscription ID
        Integer subscriptionId = subResponse.getIdAsInteger();
        // A null id means the subscription id in the reply could not be read as an integer; the
        // chain stops here, before any payment request is sent.
        if (subscriptionId == null) {
            Log.e(TAG, "Failed to parse subscription ID from response");
            setLoading(false);
            hideStatusCard();
            Toast.makeText(SubscriptionActivity.this, "Failed to create subscription, invalid ID.", Toast.LENGTH_LONG).show();
            updateUIForState(AppState.ERROR_STATE);
            return;
        }

        // The amount goes out as text with two decimals; for example, price 0.7 becomes "0.70".
        CreatePaymentRequest paymentRequest = new CreatePaymentRequest(
            String.format("%.2f", price), currency, "antom", subscriptionId);

        Log.d(TAG, "Creating payment with subscriptionId: " + subscriptionId);

        apiClient.createPayment(paymentRequest, new ApiClient.ApiCallback<ApiClient.CreatePaymentResponse>() {
            @Override
            public void onSuccess(ApiClient.CreatePaymentResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The payment id is stored before the URL check, so polling and the manual
                        // check button have an id even when no URL came back.
                        currentPaymentId = response.getPaymentId();

                        showStatusCard("✅ Payment Created",
                            "Opening Alipay payment page...");
                        String paymentUrl = response.getPaymentUrl();
                        // The URL must be non-null and non-empty. ACTION_VIEW hands it to
                        // whichever installed app handles the URI, so this activity is paused
                        // while the user pays.
                        if (paymentUrl != null && !paymentUrl.isEmpty()) {
                            Log.d(TAG, "Opening payment URL: " + paymentUrl);
                            Intent paymentIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl));
                            startActivity(paymentIntent);

                            // Show waiting message
                            showStatusCard("⏳ Payment Pending",
                                String.format("Complete your %s%.2f payment in Alipay, then return to the app. " +
                                "We'll automatically detect when payment is complete!",
                                currentCurrency.equals("CNY") ? "¥" : "$", currentPrice));
                        } else {
                            // On this path the state becomes ERROR_STATE, but the payment loop
                            // below is still started with the stored payment id.
                            Log.e(TAG, "No payment URL received");
                            Toast.makeText(SubscriptionActivity.this, "No payment URL received", Toast.LENGTH_LONG).show();
                            updateUIForState(AppState.ERROR_STATE);
                        }

                        // Start checking payment status
                        startPaymentStatusChecking();
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        hideStatusCard();
                        Toast.makeText(SubscriptionActivity.this, "Failed to create payment: " + error, Toast.LENGTH_LONG).show();
                        updateUIForState(AppState.ERROR_STATE);
                    }
                });
            }
        });
    }

    private void startPaymentStatusChecking() {
        // A new handler is created on each call, and the count starts again from 0. The first
        // check runs 10 s after this call, not immediately.
        paymentCheckHandler = new Handler(Looper.getMainLooper());
        paymentCheckCount = 0;

        paymentCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // Check both payment status AND subscription status
                checkBothStatuses();
            }
        };

        // Start checking after initial delay
        paymentCheckHandler.postDelayed(paymentCheckRunnable, PAYMENT_CHECK_INTERVAL);
    }

    /**
     * Each run counts one attempt and fires the payment and access requests without waiting for
     * either reply. It then schedules itself again, so only the guard below or an access reply
     * ends the loop.
     */
    private void checkBothStatuses() {
        // Trace from the start: runs at 10 s through 300 s raise the count from 1 to 30, and the
        // run at 310 s hits this guard. A null payment id also ends the loop here.
        if (currentPaymentId == null || paymentCheckCount >= MAX_PAYMENT_CHECKS) {
            stopPaymentStatusChecking();
            showStatusCard("Payment Timeout", "Payment check timeout. Please try again or contact support.");
            setLoading(false);
            return;
        }

        paymentCheckCount++;

        Log.d(TAG, "Checking both payment and subscription status, attempt: " + paymentCheckCount);

        // Check payment status
        if (!isCheckingPayment) {
            // Skipped when an earlier payment request from this loop has not replied yet; either
            // callback clears the flag.
            isCheckingPayment = true;
            apiClient.checkPaymentStatus(currentPaymentId, new ApiClient.ApiCallback<ApiClient.PaymentStatusResponse>() {
                @Override
                public void onSuccess(ApiClient.PaymentStatusResponse response) {
                    isCheckingPayment = false;
                    String status = response.getStatus();
                    Log.d(TAG, "Payment status: " + status);

                    // In this loop a completed payment only changes the progress card. Moving on
                    // to the main screen depends on the access request below reporting hasAccess.
                    if ("completed".equals(status)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showStatusCard("🎉 Payment Successful", "Activating your VPN subscription...");
                            }
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    isCheckingPayment = false;
                    Log.w(TAG, "Payment status check failed: " + error);
                }
            });
        }

        // Check subscription status (runs in parallel)
        if (!isCheckingSubscription) {
            // The access request is guarded by its own flag, so it can be in flight at the same
            // time as the payment request.
            isCheckingSubscription = true;
            apiClient.checkUserSubscription(new ApiClient.ApiCallback<ApiClient.SubscriptionAccessResponse>() {
                @Override
                public void onSuccess(ApiClient.SubscriptionAccessResponse response) {
                    isCheckingSubscription = false;
                    Log.d(TAG, "Subscription hasAccess: " + response.isHasAccess());

                    // A false hasAccess does nothing here; the next scheduled run asks again.
                    if (response.isHasAccess()) {
                        // Subscription is active! Navigate to main app
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The loop is stopped before the 2 s delay so no further polls
                                // start while the success card is showing.
                                stopPaymentStatusChecking();

                                // Update UI state and show success message
                                updateUIForState(AppState.SUBSCRIPTION_ACTIVE);
                                showStatusCard("🎉 Subscription Active",
                                    "Welcome! Your subscription is now active and you have full VPN access!");
                                setLoading(false);

                                // Navigate to main app after short delay
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This delayed post is made on a fresh handler, so the
                                        // stop methods do not cancel it.
                                        Toast.makeText(SubscriptionActivity.this, "Welcome to AlwaysHome!", Toast.LENGTH_SHORT).show();
                                        navigateToMain();
                                    }
                                }, 2000);
                            }
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    isCheckingSubscription = false;
                    Log.w(TAG, "Subscription status check failed: " + error);
                }
            });
        }

        // Schedule next check
        paymentCheckHandler.postDelayed(paymentCheckRunnable, PAYMENT_CHECK_INTERVAL);
    }

    /**
     * A single payment-only check, used by the manual button and by onResume. Its result decides
     * what runs next: the activation loop, a stop, or another run of the combined loop.
     */
    private void checkPaymentStatus() {
        if (currentPaymentId == null || paymentCheckCount >= MAX_PAYMENT_CHECKS) {
            stopPaymentStatusChecking();
            showStatusCard("Payment Timeout", "Payment check timeout. Please try again or contact support.");
            setLoading(false);
            return;
        }

        // Prevent concurrent payment checks
        if (isCheckingPayment) {
            // Returns without counting an attempt while another payment request from this method
            // or from checkBothStatuses is still in flight.
            Log.d(TAG, "Payment check already in progress, skipping");
            return;
        }

        isCheckingPayment = true;
        // This shares the counter with checkBothStatuses, so manual and resume checks use up the
        // same 30-attempt budget.
        paymentCheckCount++;

        apiClient.checkPaymentStatus(currentPaymentId, new ApiClient.ApiCallback<ApiClient.PaymentStatusResponse>() {
            @Override
            public void onSuccess(ApiClient.PaymentStatusResponse response) {
                isCheckingPayment = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String status = response.getStatus();
                        
                        // "completed" switches to the 3 s activation loop. "failed" or "cancelled"
                        // stops polling and turns loading off. Any other value, including null,
                        // counts as pending.
                        if ("completed".equals(status)) {
                            Log.d(TAG, "Payment completed successfully");
                            stopPaymentStatusChecking();
                            showStatusCard("🎉 Payment Successful", "Activating your VPN subscription...");
                            // Start checking for subscription activation
                            startSubscriptionStatusChecking();
                        } else if ("failed".equals(status) || "cancelled".equals(status)) {
                            stopPaymentStatusChecking();
                            showStatusCard("Payment Failed", "Payment was not completed. Please try again.");
                            setLoading(false);
                        } else {
                            // Still pending, continue checking
                            showStatusCard("Payment Pending", "Waiting for payment completion...");
                            // Reposting paymentCheckRunnable means the next run in 10 s is
                            // checkBothStatuses, not this method.
                            paymentCheckHandler.postDelayed(paymentCheckRunnable, PAYMENT_CHECK_INTERVAL);
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                isCheckingPayment = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "Payment status check failed: " + error);
                        // Continue checking unless timeout reached
                        if (paymentCheckCount < MAX_PAYMENT_CHECKS) {
                            paymentCheckHandler.postDelayed(paymentCheckRunnable, PAYMENT_CHECK_INTERVAL);
                        } else {
                            stopPaymentStatusChecking();
                            showStatusCard("Payment Check Failed", "Unable to verify payment. Please contact support.");
                            setLoading(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Only removes runs still waiting in the queue. Requests already sent still deliver their
     * callbacks.
     */
    private void stopPaymentStatusChecking() {
        if (paymentCheckHandler != null && paymentCheckRunnable != null) {
            paymentCheckHandler.removeCallbacks(paymentCheckRunnable);
        }
    }

    /**
     * Uses its own handler and runnable, separate from the payment loop, so stopping either loop
     * leaves the other untouched.
     */
    private void startSubscriptionStatusChecking() {
        Log.d(TAG, "Starting subscription status checking");
        // Unlike the payment loop, the first activation check is posted with no delay.
        subscriptionCheckHandler = new Handler(Looper.getMainLooper());
        subscriptionCheckCount = 0;

        subscriptionCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkSubscriptionStatus();
            }
        };

        // Start checking immediately
        subscriptionCheckHandler.post(subscriptionCheckRunnable);
    }

    private void checkSubscriptionStatus() {
        // Runs 1 to 20 increment the count, and the 21st run, about 60 s after the start, reaches
        // this guard.
        if (subscriptionCheckCount >= MAX_SUBSCRIPTION_CHECKS) {
            stopSubscriptionStatusChecking();
            showStatusCard("Activation Timeout", "Subscription activation timeout. Please restart the app.");
            setLoading(false);
            return;
        }

        subscriptionCheckCount++;

        apiClient.checkUserSubscription(new ApiClient.ApiCallback<ApiClient.SubscriptionAccessResponse>() {
            @Override
            public void onSuccess(ApiClient.SubscriptionAccessResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Access ends the loop and goes to the main screen after 2 s; otherwise
                        // the card shows progress, such as "(3/20)", and the loop polls again.
                        if (response.isHasAccess()) {
                            // Subscription is active! Navigate to main app
                            stopSubscriptionStatusChecking();

                            // Update UI state
                            updateUIForState(AppState.SUBSCRIPTION_ACTIVE);
                            showStatusCard("Subscription Active", "Your subscription is now active!");
                            setLoading(false);

                            // Navigate to main app after short delay
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SubscriptionActivity.this, "Welcome to AlwaysHome!", Toast.LENGTH_SHORT).show();
                                    navigateToMain();
                                }
                            }, 2000);
                        } else {
                            // Continue checking
                            showStatusCard("Activating Subscription", "Please wait while we activate your subscription... (" + subscriptionCheckCount + "/" + MAX_SUBSCRIPTION_CHECKS + ")");
                            // Only this else branch and the error retry reschedule the loop, so an
                            // access reply leaves nothing queued.
                            subscriptionCheckHandler.postDelayed(subscriptionCheckRunnable, SUBSCRIPTION_CHECK_INTERVAL);
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "Subscription status check failed: " + error);
                        // Continue checking unless timeout reached
                        if (subscriptionCheckCount < MAX_SUBSCRIPTION_CHECKS) {
                            subscriptionCheckHandler.postDelayed(subscriptionCheckRunnable, SUBSCRIPTION_CHECK_INTERVAL);
                        } else {
                            stopSubscriptionStatusChecking();
                            showStatusCard("Verification Error", "Could not verify subscription. Please restart the app.");
                            setLoading(false);
                            updateUIForState(AppState.ERROR_STATE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Removes pending activation runs only; the 2 s navigation post is not affected.
     */
    private void stopSubscriptionStatusChecking() {
        if (subscriptionCheckHandler != null && subscriptionCheckRunnable != null) {
            subscriptionCheckHandler.removeCallbacks(subscriptionCheckRunnable);
        }
    }

    private void setLoading(boolean isLoading) {
        // The spinner and the button are always inverse of each other: loading shows the spinner
        // and disables the button, and not loading hides it and enables the button.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        buttonSubscribe.setEnabled(!isLoading);
    }

    // Status display methods
    private void showStatusCard(String title, String message) {
        // The title doubles as a switch for the check button, so changing title wording changes
        // when manual checks are offered.
        textViewStatusTitle.setText(title);
        textViewStatusMessage.setText(message);
        cardViewStatus.setVisibility(View.VISIBLE);

        // Show/hide payment check button appropriately
        if (currentPaymentId != null && (title.contains("Payment") || title.contains("Processing") || title.contains("Pending"))) {
            // Substring test on the title: "Payment Timeout" or "Payment Pending" shows the button
            // when an id exists, while "Activating Subscription" hides it.
            buttonCheckPayment.setVisibility(View.VISIBLE);
        } else {
            buttonCheckPayment.setVisibility(View.GONE);
        }
    }

    private void hideStatusCard() {
        cardViewStatus.setVisibility(View.GONE);
    }

    private void showSubscriptionStatusCard(ApiClient.SubscriptionAccessResponse response) {
        // The card is made visible in both branches; only its text, expiration line and icon
        // differ.
        cardViewSubscriptionStatus.setVisibility(View.VISIBLE);

        // Both conditions are required; hasAccess true with a null subscription object falls
        // through to the no-subscription branch.
        if (response.isHasAccess() && response.getSubscription() != null) {
            // User has active subscription
            textSubscriptionStatusTitle.setText("✅ Active Subscription");
            textSubscriptionDetails.setText("Your VPN subscription is currently active. You have full access to secure VPN and premium support.");

            // Format and display expiration date
            String endDate = response.getSubscription().getEndDate();
            if (endDate != null && !endDate.isEmpty()) {
                try {
                    // The pattern has no time zone or fraction. parse(String) reads from the start
                    // of the text, so extra trailing characters do not cause a failure.
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    SimpleDateFormat outputFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
                    Date date = inputFormat.parse(endDate);
                    String formattedDate = outputFormat.format(date);
                    textExpirationDate.setText("Valid until: " + formattedDate);
                } catch (Exception e) {
                    // Any failure, including a parse error, falls back to showing the raw server
                    // string after the same prefix.
                    textExpirationDate.setText("Valid until: " + endDate);
                }
                textExpirationDate.setVisibility(View.VISIBLE);
            } else {
                textExpirationDate.setVisibility(View.GONE);
            }

            // Update icon
            findViewById(R.id.iconSubscriptionStatus).setBackgroundResource(android.R.drawable.ic_menu_agenda);

        } else {
            // User needs subscription
            textSubscriptionStatusTitle.setText("⚠️ No Active Subscription");
            textSubscriptionDetails.setText(String.format(
                "You don't currently have an active subscription. Purchase one year of VPN access for just %s%.2f.",
                currentCurrency.equals("CNY") ? "¥" : "$", currentPrice));
            textExpirationDate.setVisibility(View.GONE);

            // Update icon
            findViewById(R.id.iconSubscriptionStatus).setBackgroundResource(android.R.drawable.ic_dialog_alert);
        }
    }

    private void hideSubscriptionStatusCard() {
        cardViewSubscriptionStatus.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        // Also runs when the user comes back from the external payment page, which is the main
        // reason for the check below.
        super.onResume();
        // If we have a payment in progress, restart payment checking
        if (currentPaymentId != null && currentState == AppState.PROCESSING_PAYMENT) {
            // This applies only while a payment id exists and the state is still
            // PROCESSING_PAYMENT. The first onResume after onCreate has no id, so it skips this
            // block.
            Log.d(TAG, "App resumed with active payment, checking status immediately");
            showStatusCard("👋 Welcome Back", "Checking your Alipay payment status...");

            // Stop any scheduled checks and check immediately
            stopPaymentStatusChecking();
            // Queued runs are removed first, so the immediate check does not overlap a scheduled
            // one. A pending result reposts the combined loop from inside checkPaymentStatus.
            checkPaymentStatus(); // Immediate check

            // Restart normal scheduled checking
            if (paymentCheckHandler == null) {
                // Starts the loop only if it never ran in this instance; otherwise rescheduling is
                // left to checkPaymentStatus.
                startPaymentStatusChecking();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean up handlers
        stopPaymentStatusChecking();
    }
}
