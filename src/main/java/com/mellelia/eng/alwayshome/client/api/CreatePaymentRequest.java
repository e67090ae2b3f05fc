/*
 * Body for ApiClient.createPayment, serialized by Gson; each SerializedName pins the JSON key, so
 * renaming a field keeps the key the server sees. amount is text, so a value like "9.99" goes out
 * as a JSON string, not a number.
 */
package com.mellelia.eng.alwayshome.client.api;

import com.google.gson.annotations.SerializedName;

public class CreatePaymentRequest {
    @SerializedName("amount")
    private String amount;
    
    @SerializedName("currency")
    private String currency;
    
    @SerializedName("paymentMethod")
    private String paymentMethod;
    
    /**
     * Integer rather than int so it can stay unset and be filled later through setSubscriptionId;
     * with ApiClient's serializeNulls an unset value is sent as "subscriptionId":null.
     */
    @SerializedName("subscriptionId")
    private Integer subscriptionId;

    public CreatePaymentRequest(String amount, String currency, String paymentMethod, Integer subscriptionId) {
        this.amount = amount;
        this.currency = currency;
        this.paymentMethod = paymentMethod;
        this.subscriptionId = subscriptionId;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public Integer getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Integer subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
}
