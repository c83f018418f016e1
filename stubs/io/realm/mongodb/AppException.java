// Stand-in for the Atlas App Services error type. The real service is a remote sign-in and sync
// server that is not served here; the stand-in App refuses requests with these.
package io.realm.mongodb;

public class AppException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final String errorMessage;

    public AppException(ErrorCode errorCode, String errorMessage) {
        this(errorCode, errorMessage, null);
    }

    public AppException(ErrorCode errorCode, String errorMessage, Throwable cause) {
        super(errorCode + ": " + errorMessage, cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
