/*
 * Sends the app's auth, subscription, payment and pricing calls to BASE_URL with OkHttp and turns
 * the JSON replies into the nested response classes with Gson. Each public method builds a Request
 * and queues it; all but fetchPricing pass it to executeRequest, which reads the body, parses
 * success or error JSON and reports through ApiCallback. Every call except register, login and
 * fetchPricing reads the access token from SessionManager and sends it as a Bearer header. Queued
 * callbacks run on an OkHttp worker thread, so UI work inside them must be posted back.
 */
package com.mellelia.eng.alwayshome.client.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mellelia.eng.alwayshome.client.subscription.utils.SessionManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class ApiClient {
    private static final String TAG = "ApiClient";
    /** The subscription API; a setting, so that a build or its host can point it elsewhere. */
    public static String BASE_URL = "https://backend.example/api";
    /**
     * One client per ApiClient; connect, read and write may each wait up to 30 seconds before
     * onFailure fires.
     */
    private final OkHttpClient httpClient;
    private final Gson gson;
    private final SessionManager sessionManager;

    public ApiClient(Context context) {
        this.sessionManager = new SessionManager(context);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Only request lines and status codes; bodies and headers carry credentials and tokens
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        this.httpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // serializeNulls makes request bodies carry null fields explicitly, for example a
        // CreatePaymentRequest with no subscriptionId sends "subscriptionId":null instead of
        // leaving the key out; the date pattern only affects java.util.Date fields, and the shown
        // classes keep all dates as strings.
        this.gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .serializeNulls()
                .create();
    }

    // Authentication related API calls
    public void register(AuthRequest authRequest, ApiCallback<AuthResponse> callback) {
        // With no naming policy set, request fields become JSON keys under their Java field names.
        String json = gson.toJson(authRequest);
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"), json);

        Request request = new Request.Builder()
                .url(BASE_URL + "/auth/register")
                .post(body)
                .build();

        // No token is attached for register, and this method hands the AuthResponse to the
        // callback without storing its tokens.
        executeRequest(request, AuthResponse.class, callback);
    }

    public void login(AuthRequest authRequest, ApiCallback<AuthResponse> callback) {
        String json = gson.toJson(authRequest);
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"), json);

        Request request = new Request.Builder()
                .url(BASE_URL + "/auth/login")
                .post(body)
                .build();

        // Same flow as register, differing only in the path.
        executeRequest(request, AuthResponse.class, callback);
    }

    // Subscription related API calls
    public void checkUserSubscription(ApiCallback<SubscriptionAccessResponse> callback) {
        // The token is read on every call rather than cached, so a token saved after this client
        // was built is still picked up.
        String accessToken = sessionManager.getAccessToken();
        if (accessToken == null) {
            // This error is delivered synchronously on the calling thread, unlike network-path
            // errors, which arrive on a worker thread.
            callback.onError("No access token available");
            return;
        }

        Request request = new Request.Builder()
                .url(BASE_URL + "/subscriptions/check-access")
                .addHeader("Authorization", "Bearer " + accessToken)
                .get()
                .build();

        executeRequest(request, SubscriptionAccessResponse.class, callback);
    }

    public void createSubscription(CreateSubscriptionRequest subscriptionRequest, ApiCallback<SubscriptionResponse> callback) {
        // Same token guard as the other authenticated calls, so a logged-out user gets an error
        // before any request is made.
        String accessToken = sessionManager.getAccessToken();
        if (accessToken == null) {
            callback.onError("No access token available");
            return;
        }

        String json = gson.toJson(subscriptionRequest);
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"), json);

        Request request = new Request.Builder()
                .url(BASE_URL + "/subscriptions")
                .addHeader("Authorization", "Bearer " + accessToken)
                .post(body)
                .build();

        executeRequest(request, SubscriptionResponse.class, callback);
    }

    // Payment related API calls
    public void createPayment(CreatePaymentRequest paymentRequest, ApiCallback<CreatePaymentResponse> callback) {
        String accessToken = sessionManager.getAccessToken();
        if (accessToken == null) {
            callback.onError("No access token available");
            return;
        }

        String json = gson.toJson(paymentRequest);
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"), json);

        Request request = new Request.Builder()
                .url(BASE_URL + "/payments")
                .addHeader("Authorization", "Bearer " + accessToken)
                .post(body)
                .build();

        executeRequest(request, CreatePaymentResponse.class, callback);
    }

    public void checkPaymentStatus(String paymentRequestId, ApiCallback<PaymentStatusResponse> callback) {
        String accessToken = sessionManager.getAccessToken();
        if (accessToken == null) {
            callback.onError("No access token available");
            return;
        }

        // The id is placed into the path as given, so "abc" yields BASE_URL +
        // "/payments/abc/status".
        Request request = new Request.Builder()
                .url(BASE_URL + "/payments/" + paymentRequestId + "/status")
                .addHeader("Authorization", "Bearer " + accessToken)
                .get()
                .build();

        executeRequest(request, PaymentStatusResponse.class, callback);
    }

    public void testCompletePayment(String paymentRequestId, ApiCallback<PaymentCompletionResponse> callback) {
        String accessToken = sessionManager.getAccessToken();
        if (accessToken == null) {
            callback.onError("No access token available");
            return;
        }

        // OkHttp's POST requires a body, so an empty JSON body is sent.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), "");

        Request request = new Request.Builder()
                .url(BASE_URL + "/payments/" + paymentRequestId + "/test-complete")
                .addHeader("Authorization", "Bearer " + accessToken)
                .post(body)
                .build();

        executeRequest(request, PaymentCompletionResponse.class, callback);
    }

    // Generic request execution method
    private <T> void executeRequest(Request request, Class<T> responseClass, ApiCallback<T> callback) {
        // enqueue returns at once; exactly one of onFailure or onResponse runs later on an OkHttp
        // thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached only when no response arrives, such as a refused connection or a
                // timeout; HTTP error statuses go to onResponse instead.
                Log.e(TAG, "API request failed", e);
                callback.onError("Network error: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it, so the text is captured once here
                // and used by both branches.
                String responseBody = response.body() != null ? response.body().string() : "";

                // isSuccessful means a status from 200 to 299.
                if (response.isSuccessful()) {
                    try {
                        // Gson returns null for an empty body, and that null is passed to
                        // onSuccess as is.
                        T result = gson.fromJson(responseBody, responseClass);
                        callback.onSuccess(result);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to parse response", e);
                        callback.onError("Failed to parse response: " + e.getMessage());
                    }
                } else {
                    try {
                        // Try to parse error response
                        ErrorResponse errorResponse = gson.fromJson(responseBody, ErrorResponse.class);
                        // A JSON body without an error key still reports "Unknown error", with
                        // code and action left null if they are absent too.
                        String error = errorResponse.getError() != null ? errorResponse.getError() : "Unknown error";
                        String code = errorResponse.getCode();
                        String action = errorResponse.getAction();
                        // Only this branch uses the three-argument onError; callers that don't
                        // override it see only the message.
                        callback.onError(error, code, action);
                    } catch (Exception e) {
                        // Used when the body is not a usable error object, e.g. a 500 with an HTML
                        // page gives "HTTP 500: " followed by the status reason.
                        callback.onError("HTTP " + response.code() + ": " + response.message());
                    }
                }
            }
        });
    }

    // Get pricing information
    public void fetchPricing(final ApiCallback<PricingResponse> callback) {
        // Pricing needs no login, so there is no token guard or Authorization header.
        String pricingUrl = BASE_URL + "/pricing/current";
        Request request = new Request.Builder()
            .url(pricingUrl)
            .get()
            .build();
        
        // Handled inline instead of through executeRequest: error bodies are not parsed, and
        // failures carry only the status code.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Failed to fetch pricing", e);
                callback.onError("Network error: " + e.getMessage());
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Reading inside the try means a null body or a read failure is reported as a
                    // parse failure rather than escaping the callback.
                    String responseBody = response.body().string();
                    // The full pricing body is logged at debug level.
                    Log.d(TAG, "Pricing response: " + responseBody);
                    
                    if (response.isSuccessful()) {
                        PricingResponse pricingResponse = gson.fromJson(responseBody, PricingResponse.class);
                        callback.onSuccess(pricingResponse);
                    } else {
                        // A 503, for example, reports "Failed to fetch pricing: 503".
                        callback.onError("Failed to fetch pricing: " + response.code());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing pricing response", e);
                    callback.onError("Failed to parse pricing response");
                }
            }
        });
    }

    // Callback interface
    public interface ApiCallback<T> {
        /**
         * From executeRequest this receives the parsed response, which is null when the body was
         * empty.
         */
        void onSuccess(T result);
        
        void onError(String error);
        
        // Optional method with additional error information
        default void onError(String error, String code, String action) {
            // Drops code and action, so implementers need only the two abstract methods; override
            // this one to receive them.
            onError(error);
        }
    }

    // Request and response classes
    public static class CreateSubscriptionRequest {
        /**
         * Gson writes these three fields under the keys plan, amount and paymentMethod.
         */
        private String plan;
        private double amount;
        private String paymentMethod;

        public CreateSubscriptionRequest(String plan, double amount) {
            this.plan = plan;
            this.amount = amount;
            // Set only here, with no setter, so every subscription request carries this payment
            // method.
            this.paymentMethod = "antom";
        }

        public String getPlan() {
            return plan;
        }

        public double getAmount() {
            return amount;
        }

        public String getPaymentMethod() {
            return paymentMethod;
        }
    }

    public static class SubscriptionAccessResponse {
        /**
         * Gson fills fields by exact key name, so the server must send "hasAccess"; a missing
         * boolean stays false and missing objects stay null.
         */
        private boolean hasAccess;
        private String accessLevel;
        private String message;
        private UserInfo user;
        private SubscriptionInfo subscription;

        public boolean isHasAccess() {
            return hasAccess;
        }

        public String getAccessLevel() {
            return accessLevel;
        }

        public String getMessage() {
            return message;
        }

        public UserInfo getUser() {
            return user;
        }

        public SubscriptionInfo getSubscription() {
            return subscription;
        }
    }

    public static class UserInfo {
        /**
         * Snake-case field names match the JSON keys directly, while the getters expose camel-case
         * names.
         */
        private int id;
        private String email;
        private String phone;
        private boolean is_verified;
        private String created_at;
        private String updated_at;

        public int getId() {
            return id;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        public boolean isVerified() {
            return is_verified;
        }

        public String getCreatedAt() {
            return created_at;
        }

        public String getUpdatedAt() {
            return updated_at;
        }
    }

    public static class SubscriptionInfo {
        /**
         * Here id is an int and amount a String, whereas SubscriptionResponse.Subscription holds
         * id as a String and amount as a double, so the two classes can't be used for each other.
         */
        private int id;
        private int user_id;
        private String status;
        private String start_date;
        private String end_date;
        private String amount;
        private String currency;
        private String created_at;
        private String updated_at;
        
        /**
         * Unlike the snake-case fields above, these keys are camel case, so the server must spell
         * them isActive, isExpired and daysUntilExpiration; daysUntilExpiration stays 0 if absent.
         */
        private boolean isActive;
        private boolean isExpired;
        private int daysUntilExpiration;

        public int getId() {
            return id;
        }

        public int getUserId() {
            return user_id;
        }

        public String getStatus() {
            return status;
        }

        public String getStartDate() {
            return start_date;
        }

        public String getEndDate() {
            return end_date;
        }

        public String getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }

        public String getCreatedAt() {
            return created_at;
        }

        public String getUpdatedAt() {
            return updated_at;
        }
        
        public boolean isActive() {
            return isActive;
        }

        public boolean isExpired() {
            return isExpired;
        }

        public int getDaysUntilExpiration() {
            return daysUntilExpiration;
        }
    }

    public static class SubscriptionResponse {
        private String message;
        private Subscription subscription;
        private String nextStep;

        public static class Subscription {
            /**
             * A String here, which getIdAsInteger below converts when a number is needed.
             */
            private String id;
            private int user_id;
            private String status;
            private String start_date;
            private String end_date;
            private double amount;
            private String currency;
            private String created_at;
            private String updated_at;
            private boolean isActive;
            private boolean isExpired;
            private int daysUntilExpiration;

            public String getId() {
                return id;
            }

            public int getUserId() {
                return user_id;
            }

            public String getStatus() {
                return status;
            }

            public String getStartDate() {
                return start_date;
            }

            public String getEndDate() {
                return end_date;
            }

            public double getAmount() {
                return amount;
            }

            public String getCurrency() {
                return currency;
            }

            public String getCreatedAt() {
                return created_at;
            }

            public String getUpdatedAt() {
                return updated_at;
            }

            public boolean isActive() {
                return isActive;
            }

            public boolean isExpired() {
                return isExpired;
            }

            public int getDaysUntilExpiration() {
                return daysUntilExpiration;
            }
        }

        public String getMessage() {
            return message;
        }

        public Subscription getSubscription() {
            return subscription;
        }

        public String getNextStep() {
            return nextStep;
        }

        // Subscription id as a number, or null if missing or not numeric
        public Integer getIdAsInteger() {
            if (subscription != null && subscription.getId() != null) {
                try {
                    // Trimming first means " 42 " gives 42, while "sub-42" falls into the catch
                    // and gives null.
                    return Integer.parseInt(subscription.getId().trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }

        /**
         * The raw string id, for callers that don't need a number.
         */
        public String getId() {
            return subscription != null ? subscription.getId() : null;
        }
    }

    public static class ErrorResponse {
        /**
         * Filled only from non-2xx bodies inside executeRequest.
         */
        private String error;
        private String code;
        private String action;

        public String getError() {
            return error;
        }

        public String getCode() {
            return code;
        }

        public String getAction() {
            return action;
        }
    }
    
    public static class PricingResponse {
        /**
         * success comes from the body and is separate from the HTTP status that fetchPricing
         * checks.
         */
        private boolean success;
        private Pricing pricing;
        
        public boolean isSuccess() { return success; }
        public Pricing getPricing() { return pricing; }
        
        public static class Pricing {
            /**
             * Either plan is null if the server omits it.
             */
            private PriceInfo annual;
            private PriceInfo monthly;
            
            public PriceInfo getAnnual() { return annual; }
            public PriceInfo getMonthly() { return monthly; }
        
            public static class PriceInfo {
                private double amount;
                private String currency;
                /**
                 * discount_percentage is a whole number and original_amount a double; both stay 0
                 * when missing.
                 */
                private int discount_percentage;
                private double original_amount;
                
                public double getAmount() { return amount; }
                public String getCurrency() { return currency; }
                public double getOriginalAmount() { return original_amount; }
                public int getDiscountPercentage() { return discount_percentage; }
            }
        }
    }

    public static class CreatePaymentResponse {
        /**
         * Camel-case keys here, so the server's paymentId, paymentUrl and qrCode names must match
         * exactly.
         */
        private String paymentId;
        private String paymentUrl;
        private String qrCode;
        private String status;
        private double amount;

        public String getPaymentId() {
            return paymentId;
        }

        public String getPaymentUrl() {
            return paymentUrl;
        }

        public String getQrCode() {
            return qrCode;
        }

        public String getStatus() {
            return status;
        }

        public double getAmount() {
            return amount;
        }
    }

    public static class PaymentStatusResponse {
        private String paymentId;
        private String status;
        private double amount;
        private String createdAt;
        private String completedAt;

        public String getPaymentId() {
            return paymentId;
        }

        public String getStatus() {
            return status;
        }

        public double getAmount() {
            return amount;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getCompletedAt() {
            return completedAt;
        }
    }

    public static class PaymentCompletionResponse {
        private boolean success;
        /**
         * A String here, while CreatePaymentRequest holds the subscription id as an Integer.
         */
        private String subscriptionId;
        private String message;

        public boolean isSuccess() {
            return success;
        }

        public String getSubscriptionId() {
            return subscriptionId;
        }

        public String getMessage() {
            return message;
        }
    }
}
