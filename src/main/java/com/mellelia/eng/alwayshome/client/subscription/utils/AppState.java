package com.mellelia.eng.alwayshome.client.subscription.utils;

/**
 * Enum representing all possible states in the application flow
 * Used to track and manage the current state of the app
 */
public enum AppState {
    /**
     * Declaration order follows the app flow from network start to browser ready. ERROR_STATE can
     * be entered from any step.
     */
    INITIALIZING_IVN("Initializing network acceleration..."),
    IVN_READY("Network service ready"),
    CHECKING_AUTHENTICATION("Checking authentication..."),
    AUTHENTICATION_REQUIRED("Please login to continue"),
    AUTHENTICATING("Logging in..."),
    AUTHENTICATED("Login successful"),
    CHECKING_SUBSCRIPTION("Verifying subscription..."),
    SUBSCRIPTION_REQUIRED("Subscription required"),
    PROCESSING_PAYMENT("Processing payment..."),
    SUBSCRIPTION_ACTIVE("Subscription active"),
    INITIALIZING_BROWSER("Starting secure browser..."),
    BROWSER_READY("Ready to browse"),
    ERROR_STATE("An error occurred");

    private final String displayMessage;

    AppState(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    /**
     * Get the display message for this state
     *
     * @return Human-readable status message
     */
    public String getDisplayMessage() {
        return displayMessage;
    }

    /**
     * Check if this state represents an error
     *
     * @return true if this is an error state
     */
    public boolean isError() {
        return this == ERROR_STATE;
    }

    /**
     * Check if this state requires user action
     *
     * @return true if user needs to take action
     */
    public boolean requiresUserAction() {
        // ERROR_STATE counts both as an error and as needing user action. It is not a loading
        // state.
        return this == AUTHENTICATION_REQUIRED ||
                this == SUBSCRIPTION_REQUIRED ||
                this == ERROR_STATE;
    }

    /**
     * Check if this state represents a loading/processing operation
     *
     * @return true if operation is in progress
     */
    public boolean isLoading() {
        // The *_READY, AUTHENTICATED, SUBSCRIPTION_ACTIVE and *_REQUIRED states are settled
        // results, so they are left out here.
        return this == INITIALIZING_IVN ||
                this == CHECKING_AUTHENTICATION ||
                this == AUTHENTICATING ||
                this == CHECKING_SUBSCRIPTION ||
                this == PROCESSING_PAYMENT ||
                this == INITIALIZING_BROWSER;
    }
}
