// Stand-in for Google Mobile Ads' LoadAdError. The ads SDK cannot run here (no Play services, no
// ad network), so every load fails with one of these.
package com.google.android.gms.ads;

/**
 * No domain, cause or response info, unlike the real LoadAdError.
 */
public class LoadAdError {
    /** No ad was returned ("no fill"). */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + "}";
    }
}
