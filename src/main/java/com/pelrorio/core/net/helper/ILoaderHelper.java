/*
 * Contract for wrapping an IAsyncTaskContent in an IAsyncTask that runs it.
 */
package com.pelrorio.core.net.helper;

import com.pelrorio.core.async.IAsyncTask;
import com.pelrorio.core.async.IAsyncTaskContent;

public interface ILoaderHelper<D> {

    IAsyncTask<D> buildConnectionTask(IAsyncTaskContent<D> content);

}
