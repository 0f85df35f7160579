// Stand-in for DataFixerUpper's com.mojang.serialization.DelegatingOps: a format wrapping another one.
package com.mojang.serialization;

public abstract class DelegatingOps<T> implements DynamicOps<T> {
    protected final DynamicOps<T> delegate;

    protected DelegatingOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T empty() {
        return delegate.empty();
    }
}
