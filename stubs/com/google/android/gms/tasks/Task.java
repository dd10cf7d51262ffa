package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task (see GoogleSignIn): an already finished result or failure.
 */
public class Task<T> {
    private final T result;
    private final Exception failure;

    public Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (failure == null)
            return result;
        if (exceptionType.isInstance(failure))
            throw exceptionType.cast(failure);
        // Real tasks throw RuntimeExecutionException here instead.
        throw new IllegalStateException(failure);
    }
}
