/*
 * Success needs both ids. If either one is missing, the error text, which may be null, goes to
 * resultCallback and no login happens. The success callback runs before logIn is called.
 */
package app.sync

/**
 * Answer of a sign-up (kind 0) or log-in (kind 1) request (MultiCallback kinds 4 and 10): the two
 * values of the body "a,b" are the session id and the account id. With both, [resultCallback]
 * hears success (null) first and the repository is then logged in as [login]; otherwise
 * [resultCallback] gets the error text.
 */
class AccountRequestCallback(
    private val resultCallback: (Any?) -> Unit,
    private val repository: NoteSyncRepository,
    private val login: String,
    private val kind: Int
) : (String?, String?, String?) -> Unit {
    override fun invoke(sessionId: String?, accountId: String?, error: String?) {
        if (sessionId != null && accountId != null) {
            resultCallback.invoke(null)
            repository.logIn(login, sessionId, accountId)
        } else {
            resultCallback.invoke(error)
        }
    }
}
