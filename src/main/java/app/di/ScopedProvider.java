/*
 * Marker interface; it adds nothing to Provider.
 */
package app.di;

import javax.inject.Provider;

public interface ScopedProvider extends Provider {
}
