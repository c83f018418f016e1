// Stand-in for the Atlas App Services (Realm Sync) error codes. The real service is a remote
// sign-in and sync server that is not served here; these are the codes the stand-in App reports.
package io.realm.mongodb;

/**
 * Realm's enum has many more codes, with categories.
 */
public enum ErrorCode {
    UNKNOWN,
    NETWORK_IO_EXCEPTION,
    INVALID_EMAIL_PASSWORD,
    INVALID_PASSWORD,
    ACCOUNT_NAME_IN_USE,
    USER_NOT_FOUND,
    FUNCTION_NOT_FOUND
}
