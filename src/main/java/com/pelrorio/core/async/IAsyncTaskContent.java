/*
 * Work and callbacks a task runs: doCall, then onSuccess or onFail, then doRelease.
 */
package com.pelrorio.core.async;

public interface IAsyncTaskContent<D> {

    public D doCall() throws Exception;

    public void doRelease();

    public void onSuccess(D result);

    public void onFail(Throwable e);
}
