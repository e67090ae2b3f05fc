/*
 * Splits the raw text on ";" and keeps the values of resultStatus, memo and result. A null input
 * leaves all three null.
 */
package com.mellelia.eng.alwayshome.client.model;

/**
 * Parses a payment result of the form "resultStatus={9000};memo={...};result={...}".
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        // The "resultStatus" test comes before "result" because both prefixes match a resultStatus
        // part. Parts with any other prefix are ignored.
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus")) {
                resultStatus = valueOf(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = valueOf(part, "result");
            } else if (part.startsWith("memo")) {
                memo = valueOf(part, "memo");
            }
        }
    }

    private static String valueOf(String part, String key) {
        String prefix = key + "={";
        // Takes the text between "key={" and the last "}" in the part, so "memo={ok}" gives "ok".
        // A part without that brace layout throws StringIndexOutOfBoundsException.
        return part.substring(part.indexOf(prefix) + prefix.length(), part.lastIndexOf("}"));
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
