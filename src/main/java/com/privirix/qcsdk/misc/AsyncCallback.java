package com.privirix.qcsdk.misc;

/**
 * One-shot result callback. By convention null means failure and a non-null result success.
 */
public interface AsyncCallback<T> {
    void execute(T result);
}
