/*
 * Wraps a Provider so that get calls the delegate once and then returns the cached result. It uses
 * double-checked locking on volatile fields. of returns a provider that is already a
 * SingletonProvider as it is, instead of wrapping it again.
 */
package app.di;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SingletonProvider implements Provider {
    /**
     * A private sentinel, so even a null result from the delegate counts as initialized.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Object instance = UNINITIALIZED;
    private volatile Provider delegate;

    private SingletonProvider(Provider delegate) {
        this.delegate = delegate;
    }

    public static Provider of(Provider delegate) {
        Preconditions.checkNotNull(delegate);
        return (delegate instanceof SingletonProvider) ? delegate : new SingletonProvider(delegate);
    }

    public static Object checkRecursion(Object instance, Object newInstance) {
        if (instance != UNINITIALIZED && instance != newInstance) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + instance + " & " + newInstance + ". This is likely due to a circular dependency.");
        } else {
            return newInstance;
        }
    }

    @Override
    public Object get() {
        Object result = this.instance;
        if (result == UNINITIALIZED) {
            synchronized(this) {
                result = this.instance;
                if (result == UNINITIALIZED) {
                    result = this.delegate.get();
                    // If the delegate re-entered get on this thread and a value was stored, a
                    // different result here throws instead of replacing it.
                    this.instance = checkRecursion(this.instance, result);
                    // The delegate is released after its single use so it can be garbage
                    // collected.
                    this.delegate = null;
                }
            }
        }

        return result;
    }
}
