/*
 * Receives a request's result, either a response or an error.
 */
package com.pelrorio.core.net;

public interface ICallback<D> {
    void onSuccess(D response);
    void onFail(Throwable error);
}
