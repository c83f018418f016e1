// Stand-in for Atlas App Services server functions (io.realm.mongodb.functions.Functions). The
// real functions run on a remote server that is not served here; the stand-in App answers the
// functions it knows locally (see App.getFunctions) and refuses the others with
// FUNCTION_NOT_FOUND.
package io.realm.mongodb.functions;

import io.realm.mongodb.App;
import java.util.List;

/**
 * Realm also has a synchronous callFunction, but only the async call exists here.
 */
public abstract class Functions {
    /**
     * Calls the named function and hands its result, cast to resultClass, to callback (through
     * the calling thread's Looper when it has one).
     */
    public abstract <T> void callFunctionAsync(String name, List<?> args, Class<T> resultClass,
            App.Callback<T> callback);
}
