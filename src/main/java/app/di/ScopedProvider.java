/*
 * Marks a Provider as scoped so SingleCheckProvider can wrap it.
 */
package app.di;

import javax.inject.Provider;

public interface ScopedProvider extends Provider {
}
