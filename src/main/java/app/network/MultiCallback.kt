package app.network

import android.util.Log
import android.view.MenuItem
import androidx.appcompat.widget.ActionMenuView
import androidx.profileinstaller.ProfileInstallReceiver
import app.json.JsonTokenReader
import app.menu.MenuCallbackBridge
import app.menu.MenuPresenter
import app.profile.ProfileInstallCallback
import app.storage.InvokeAction
import app.sync.AuthCallback
import app.sync.SyncResponseHandler
import app.text.ClickHandler
import app.text.splitText
import app.ui.callbacks.DispatchingCallback
import app.util.StringCallback
import app.util.firstItem
import app.util.secondItem
import app.widget.helpers.ActivityViewModelHolder
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import java.io.StringReader
import java.util.concurrent.ConcurrentHashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shared callback implementation; [kind] selects the behaviour and what [target] holds.
 */
class MultiCallback<T>(
    var target: Any?,
    val kind: Int
) :
    MenuPresenterCallback,
    MenuCallback,
    Callback<T>,
    BillingClientStateListener,
    ProfileInstallCallback {

    /**
     * Kind 17 holds a concurrent map as its target; other kinds start without one.
     */
    constructor(kind: Int) : this(
        target = if (kind == 17) ConcurrentHashMap<Any, Any>() else null, kind = kind
    )

    /**
     * Kind 18 wraps the reader in a JSON token reader.
     */
    constructor(reader: StringReader) : this(target = JsonTokenReader(reader), kind = 18)

    override fun onMenuItemSelected(menu: MenuModel?, item: MenuItem?): Boolean {
        // Target must be an ActionMenuView here. When E is null the result is false; otherwise the
        // owner's item click listener decides.
        val listener = (target as ActionMenuView).E
        return listener != null &&
            (listener as MenuCallbackBridge).owner.itemClickListener.onMenuItemClick(item)
    }

    override fun onMenuModeChange(
        menu: MenuModel?, allMenusAreClosing: Boolean
    ) {
        // Closing a submenu closes its whole root menu before the callback is told.
        if (menu is SubMenuModel) {
            menu.parentMenu.root().close(false)
        }
        // For this kind, target must be a MenuPresenter. Without a callback the change is not
        // passed on.
        val listener = (target as MenuPresenter).menuCallback
        listener?.onMenuModeChange(menu, allMenusAreClosing)
    }

    /**
     * The result code is always forwarded to the receiver after logging, whatever its value.
     */
    override fun onInstallResult(result: Int, e: Exception?) {
        when(result) {
            2 -> { "RESULT_ALREADY_INSTALLED" }
            1 -> { "RESULT_INSTALL_SUCCESS" }
            3 -> { "RESULT_UNSUPPORTED_ART_VERSION" }
            4 -> { "RESULT_NOT_WRITABLE" }
            5 -> { "RESULT_DESIRED_FORMAT_UNSUPPORTED" }
            10 -> { "RESULT_INSTALL_SKIP_FILE_SUCCESS" }
            11 -> { "RESULT_DELETE_SKIP_FILE_SUCCESS" }
            7 -> { "RESULT_IO_EXCEPTION" }
            6 -> { "RESULT_BASELINE_PROFILE_NOT_FOUND" }
            8 -> { "RESULT_PARSE_EXCEPTION" }
            else -> ""
        }.also {
            // Codes 6, 7 and 8 are logged as errors with the exception. Other codes go to debug,
            // and an unknown code logs an empty message.
            if (result == 7 || result == 8 || result == 6)
                Log.e("ProfileInstaller", it, e)
            else Log.d("ProfileInstaller", it)
        }
        (target as ProfileInstallReceiver).setResultCode(result)
    }

    override fun onSubMenuSelected(subMenu: MenuModel?): Boolean {
        val presenterBase = target as MenuPresenter
        // Selecting the presenter's current menu returns false without consulting the callback.
        if (subMenu === presenterBase.currentMenu) return false
        val listener = presenterBase.menuCallback
        return listener?.onSubMenuSelected(subMenu) ?: false
    }

    override fun onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun onMenuItemsChanged(menu: MenuModel?) {
        val presenter = (target as ActionMenuView).z
        presenter?.onMenuItemsChanged(menu)
    }

    override fun onBillingServiceDisconnected() {
        val viewModel = target as ActivityViewModelHolder
        // State 0 is set only when nothing is recorded yet, so an earlier value survives a
        // disconnect.
        if (viewModel.billingState().current() == null)
            viewModel.billingState().update(0)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode: Int = billingResult.responseCode
        val viewModel = target as ActivityViewModelHolder
        // A response code of 0 triggers refresh(false). Any other code falls back to state 0, but
        // only when the state is still unset.
        if (responseCode == 0) {
            viewModel.refresh(false)
        } else {
            billingResult.debugMessage
            billingResult.debugMessage
            if (viewModel.billingState().current() == null) {
                viewModel.billingState().update(0)
            }
        }
    }

    /**
     * Transport failures reach here, not HTTP errors. Most kinds report a fixed connection
     * message, but kind 4 forwards the throwable's message, which may be null. Kind 8 just runs
     * its action, and unknown kinds receive 0.
     */
    override fun onFailure(call: Call<T>, t: Throwable) {
        when(kind) {
            9 -> {
                t.message
                (target as StringCallback).invoke("Failed to connect to the server")
            }
            3 -> {
                t.message
                (target as StringCallback).invoke("Failed to connect to the server")
            }
            10 -> {
                t.message
                (target as AuthCallback).invoke(null, null, "Failed to connect to the server")
            }
            4 -> {
                t.message
                (target as AuthCallback).invoke(null, null, t.message)
            }
            6 -> {
                t.message
                (target as SyncResponseHandler)
                    .invoke(null,"Failed to connect to the server")
            }
            5 -> {
                t.message
                (target as DispatchingCallback)
                    .invoke("Failed to connect to the server")
            }
            7 -> {
                t.message
                (target as ClickHandler).invoke(
                    null, "Failed to connect to the server")
            }
            8 -> {
                (target as InvokeAction).invoke()
            }
            else -> {
                (target as DispatchingCallback).invoke(0)
            }
        }
    }

    /**
     * Each kind casts target to its own callback type. Success passes a null error; failure passes
     * the error body text, or "Unknown error" when there is no body.
     */
    override fun onResponse(call: Call<T>, response: Response<T>) {
        when (kind) {
            9 -> {
                response.isSuccessful.also { success ->
                    (target as StringCallback).invoke(if (success) null else
                        response.errorBody()?.string() ?: "Unknown error")
                }
            }
            3 -> {
                val success = response.isSuccessful
                (target as StringCallback)
                    .invoke(if (success) null else response.errorBody()?.string() ?: "Unknown error")
            }
            10 -> {
                response.message().let { message ->
                    response.isSuccessful.also { success ->
                        if (success) {
                            // The body is turned into text and split on ",". Exactly two parts,
                            // e.g. "a,b", give the two values. Any other count, including the
                            // "null" text of a missing body, reports the sign-in failure message.
                            response.body().toString().splitText(",").let {
                                if (it.size == 2) (target as AuthCallback).invoke(
                                    it.firstItem(), it.secondItem(), null)
                                else (target as AuthCallback).invoke(
                                    null, null, "Could not sign in. Please try again later.")
                            }
                        } else (target as AuthCallback).invoke(null,
                            null, response.errorBody()?.string() ?: "Unknown error")
                    }
                }
            }

            4 -> {
                response.message().let { message ->
                    response.isSuccessful.also { success ->
                        if (success) {
                            // The body must be a String, or the cast throws ClassCastException. A
                            // missing body or one that does not split into two parts still counts
                            // as success, but the callback gets only the "Account created"
                            // message.
                            response.body()
                                .let { if (it == null) null else it as String }
                                .let { if (it == null) null else it.splitText(",") }
                                .let { if (it == null) null else if (it.size == 2) it else null }
                                .let { it?.let {
                                    (target as AuthCallback).invoke(
                                        it.firstItem(),
                                        it.secondItem(),
                                        null)
                                } ?:
                                (target as AuthCallback).invoke(
                                    null, null, "Account created. Please sign in now.")
                                }
                        } else {
                            val errorMessage = response.errorBody()
                                ?.string() ?: "Unknown error"
                            (target as AuthCallback).invoke(null, null, errorMessage)
                        }
                    }
                }
            }
            6 -> {
                response.code().let { statusCode ->
                    response.isSuccessful.also { success ->
                        if (success) (target as SyncResponseHandler)
                            .invoke(response.body(), null)
                        else (target as SyncResponseHandler)
                            .invoke(null, response.errorBody()?.string() ?: "Unknown error")
                    }
                }
            }
            5 -> {
                response.message().let { message ->
                    response.isSuccessful.also { success ->
                        (target as DispatchingCallback).invoke(if (success) null else
                            response.errorBody()?.string() ?: "Unknown error" )
                    }
                }
            }
            7 -> {
                response.isSuccessful.also { success ->
                    if (success) (target as ClickHandler).invoke(response.body().toString(), null)
                    else (target as ClickHandler).invoke(
                        null, response.errorBody()?.string() ?: "Unknown error")
                }
            }
            8 -> {
                (target as InvokeAction).invoke()
            }
            else -> {
                // On success this passes null. On failure it passes the HTTP status code, e.g.
                // 404, instead of a message.
                response.isSuccessful.also { success ->
                    (target as DispatchingCallback).invoke(if (success) null else response.code())
                }
            }
        }
    }
}
