/*
 * Holds the enums and callback interfaces the SDK shares. Each enum stores its number in _code.
 * toInt reads that number, and fromInt finds the constant by a linear scan of values(), falling
 * back to a default constant for numbers that match none.
 */
package com.bradero.ghsdk;

/**
 * Each enum maps to a fixed int because values cross BradeRoSdkLib as plain ints, so the numbers
 * must not be renumbered.
 */
public class Types {
    public enum ErrorCode {
        kUnknown(-1),
        kNoError(0),
        kUninitialized(1),
        kTargetNotReachable(2),
        kCannotStartDownload(3),
        kAliasAlreadyExists(4),
        kDownloadActive(5),
        kIdDoesNotExist(6),
        kFullGameUnlocked(7),
        kNoAvailableProduct(8),
        kAlreadyDisplayed(9);

        private int _code;

        ErrorCode(int c) {
            _code = c;
        }

        public int toInt() {
            return _code;
        }

        /**
         * For example 7 yields kFullGameUnlocked, while an unlisted code such as 42 yields
         * kUnknown.
         */
        public static ErrorCode fromInt(int code) {
            for (ErrorCode t : values()) {
                if (t.toInt() == code) {
                    return t;
                }
            }

            return kUnknown;
        }
    }

    /**
     * Mutable holder whose code stays null until it is assigned.
     */
    public static class Error {
        public ErrorCode code;
    }

    public interface GlobalIdListener {
        public void onChanged(String value);
    }

    /**
     * Purchase events carry the product id, price and currency code, and failures add an int error
     * code. onPurchaseProductRestored reports one restored product per call, together with its
     * purchase token.
     */
    public interface InAppPurchaseEventCallback {
        public void onPurchaseStarted(String productId, double price, String priceCurrencyCode);
        public void onPurchaseSucceeded(String productId, double price, String priceCurrencyCode);
        public void onPurchaseFailed(String productId, double price, String priceCurrencyCode, int errorCode);
        public void onPurchaseRestoreCompleted();
        public void onPurchaseProductRestored(String productId, double price, String priceCurrencyCode, String purchaseToken);
        public void onPurchaseRestoreFailed(int errorCode);
    }

    /**
     * kNotReachable (0) means no connection, and the positive values tell which kind of link is
     * up.
     */
    public enum NetworkStatus {
        kUnknown(-1),
        kNotReachable(0),
        kReachableViaWiFi(1),
        kReachableViaWWAN(2);

        private int _code;

        NetworkStatus(int c) {
            _code = c;
        }

        public int toInt() {
            return _code;
        }

        public static NetworkStatus fromInt(int code) {
            for (NetworkStatus t : values()) {
                if (t.toInt() == code) {
                    return t;
                }
            }

            return kUnknown;
        }
    }

    /**
     * Util.sendHttpRequest maps its int argument through fromInt and returns null for kUnknown, so
     * only 0 to 2 produce a request.
     */
    public enum HttpMethod {
        kUnknown(-1),
        kHttpPost(0),
        kHttpGet(1),
        kHttpHead(2);

        private int _code;

        HttpMethod(int c) {
            _code = c;
        }

        public int toInt() {
            return _code;
        }

        public static HttpMethod fromInt(int code) {
            for (HttpMethod t : values()) {
                if (t.toInt() == code) {
                    return t;
                }
            }

            return kUnknown;
        }
    }

    /**
     * Logger compares these numbers, so their order matters: a higher threshold lets more levels
     * through, and kLogLevelAll (6) passes everything up to Debug (5).
     */
    public enum LogLevel {
        kLogLevelNone(0),
        kLogLevelFatal(1),
        kLogLevelError(2),
        kLogLevelWarn(3),
        kLogLevelInfo(4),
        kLogLevelDebug(5),
        kLogLevelAll(6);

        private int _code;

        LogLevel(int c) {
            _code = c;
        }

        public int toInt() {
            return _code;
        }

        public static LogLevel fromInt(int code) {
            for (LogLevel t : values()) {
                if (t.toInt() == code) {
                    return t;
                }
            }

            // Unlike the other enums, the fallback here is kLogLevelNone, so an unknown number
            // such as 9 reads as logging switched off.
            return kLogLevelNone;
        }
    }
}
