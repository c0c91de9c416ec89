package com.privolor.keyboard;

/**
 * Callback that receives the result of an asynchronous operation.
 */
public interface IOnResult<T> {
    void finish(T result);
}
