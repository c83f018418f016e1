package app.ui.callbacks

import android.os.Handler

/**
 * Runs work on [handler]'s thread; [invokeImmediately] tells whether work already on that thread
 * runs at once instead of being posted.
 */
class HandlerDispatcher(val handler: Handler, val invokeImmediately: Boolean)
