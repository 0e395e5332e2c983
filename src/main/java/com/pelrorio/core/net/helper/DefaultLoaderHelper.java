/*
 * Default ILoaderHelper: each content gets a new ThreadAsyncTask, so every task runs on its own
 * fresh thread.
 */
package com.pelrorio.core.net.helper;

import com.pelrorio.core.async.IAsyncTask;
import com.pelrorio.core.async.IAsyncTaskContent;
import com.pelrorio.core.async.ThreadAsyncTask;

public class DefaultLoaderHelper<D> implements ILoaderHelper<D> {

    @Override
    public IAsyncTask<D> buildConnectionTask(final IAsyncTaskContent<D> content) {
        return new ThreadAsyncTask<D>(content);
    }
}
