/*
 * Adapts an IAsyncTaskContent to SafeAsyncTask. Each hook of the anonymous task forwards to the
 * content: call to doCall, onException to onFail, onSuccess to onSuccess, and onFinally to
 * doRelease.
 */
package com.pelrorio.core.android.net.helper;

import com.pelrorio.core.android.async.SafeAsyncTask;
import com.pelrorio.core.async.IAsyncTask;
import com.pelrorio.core.async.IAsyncTaskContent;
import com.pelrorio.core.net.helper.ILoaderHelper;

public class AndroidLoaderHelper<D> implements ILoaderHelper<D> {

    @Override
    public IAsyncTask<D> buildConnectionTask(final IAsyncTaskContent<D> content) {
        return new SafeAsyncTask<D>() {

            @Override
            public D call() throws Exception {
                return content.doCall();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // The Exception is passed on as is, since onFail accepts any Throwable.
                content.onFail(e);
            }

            @Override
            protected void onSuccess(D data) throws Exception {
                content.onSuccess(data);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                content.doRelease();
            }

        };
    }
}
