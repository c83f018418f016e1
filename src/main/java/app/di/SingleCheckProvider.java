package app.di;

import javax.inject.Provider;

/**
 * Caches the first result of a wrapped ScopedProvider behind a volatile field and returns that
 * same object on every later get. UNINITIALIZED marks the empty state, and of() wraps each
 * provider at most once.
 */
public final class SingleCheckProvider implements Provider {
    public static final Object UNINITIALIZED = new Object();
    public volatile Object instance;
    public volatile ScopedProvider provider;

    public static Provider of(ScopedProvider provider) {
        // A provider that is already a SingleCheckProvider is returned as is, so it is not wrapped
        // twice.
        if ((Object) provider instanceof SingleCheckProvider) {
            return provider;
        }
        SingleCheckProvider singleCheckProvider = new SingleCheckProvider();
        singleCheckProvider.instance = UNINITIALIZED;
        singleCheckProvider.provider = provider;
        return singleCheckProvider;
    }

    @Override
    public Object get() {
        // Fast path: once the instance is set, the volatile read returns it without locking.
        Object currentInstance = instance;
        if (currentInstance == UNINITIALIZED) {
            synchronized (this) {
                currentInstance = instance;
                if (currentInstance == UNINITIALIZED) {
                    currentInstance = provider.get();
                    // provider.get() can re-enter get on the same thread because the monitor is
                    // reentrant. If that nested call already stored a different object, the
                    // mismatch is reported instead of being overwritten.
                    Object existingInstance = instance;
                    if (existingInstance != UNINITIALIZED && existingInstance != currentInstance) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + existingInstance + " & " + currentInstance + ". This is likely due to a circular dependency.");
                    }
                    instance = currentInstance;
                    // Drops the provider once the instance is cached, since it is no longer
                    // consulted.
                    provider = null;
                }
            }
        }
        return currentInstance;
    }
}
