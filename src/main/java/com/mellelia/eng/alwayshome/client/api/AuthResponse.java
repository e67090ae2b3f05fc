/*
 * Gson target for the register and login replies in ApiClient, with nested classes for the user,
 * the token pair, a geographic warning, a summary of ended sessions and the device session. Fields
 * match JSON keys by exact name, so missing objects stay null, missing booleans false and missing
 * ints 0. Only getters exist, so an instance keeps what Gson parsed.
 */
package com.mellelia.eng.alwayshome.client.api;

public class AuthResponse {
    
    // Campos de geolocalización y sesión
    private GeographicWarning geographicWarning;
    private SessionInfo sessionInfo;
    
    // Campos de sesión de dispositivo
    private DeviceSession deviceSession;
    
    private String message;
    private User user;
    private Tokens tokens;
    /**
     * false whenever the key is missing, which reads the same as having no subscription.
     */
    private boolean hasActiveSubscription;
    private boolean verificationRequired;

    public String getMessage() {
        return message;
    }

    public User getUser() {
        return user;
    }

    public Tokens getTokens() {
        return tokens;
    }

    public boolean isHasActiveSubscription() {
        return hasActiveSubscription;
    }

    public boolean isVerificationRequired() {
        return verificationRequired;
    }
    
    public GeographicWarning getGeographicWarning() {
        return geographicWarning;
    }
    
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }
    
    public DeviceSession getDeviceSession() {
        return deviceSession;
    }

    /**
     * Same fields as ApiClient.UserInfo but a separate class, so one can't be passed where the
     * other is expected.
     */
    public static class User {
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

    public static class Tokens {
        private String accessToken;
        private String refreshToken;
        /**
         * Kept as text, so a numeric reply such as 3600 arrives as "3600" and callers must parse
         * it.
         */
        private String expiresIn;

        public String getAccessToken() {
            return accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public String getExpiresIn() {
            return expiresIn;
        }
    }
    
    // Clases para manejar información geográfica y de seguridad
    public static class GeographicWarning {
        private String message;
        /**
         * No fixed type: Gson builds maps for JSON objects, lists for arrays and Double for
         * numbers.
         */
        private Object details;
        /**
         * Read from the "impossibleTravel" key; false when absent.
         */
        private boolean impossibleTravel;

        public String getMessage() {
            return message;
        }

        public Object getDetails() {
            return details;
        }

        public boolean isImpossibleTravel() {
            return impossibleTravel;
        }
    }
    
    public static class SessionInfo {
        private String message;
        /**
         * 0 when absent, which reads the same as no sessions having been ended.
         */
        private int terminatedSessions;

        public String getMessage() {
            return message;
        }

        public int getTerminatedSessions() {
            return terminatedSessions;
        }
    }
    
    // Información de sesión de dispositivo
    public static class DeviceSession {
        private String sessionToken;
        private String deviceId;
        private Location location;

        public String getSessionToken() {
            return sessionToken;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public Location getLocation() {
            return location;
        }

        public static class Location {
            private String ip;
            private String country;
            private String countryName;
            private String city;
            /**
             * Boxed so a missing coordinate reads as null rather than 0.0, which is a real
             * position.
             */
            private Double latitude;
            private Double longitude;
            /**
             * Gson reads this from the "isLocal" key, exposed through isLocal().
             */
            private boolean isLocal;

            public String getIp() { return ip; }
            public String getCountry() { return country; }
            public String getCountryName() { return countryName; }
            public String getCity() { return city; }
            public Double getLatitude() { return latitude; }
            public Double getLongitude() { return longitude; }
            public boolean isLocal() { return isLocal; }
        }
    }
}
