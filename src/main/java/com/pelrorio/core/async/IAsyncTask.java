package com.pelrorio.core.async;

/**
 * Handle for a background job built by an ILoaderHelper.
 */
public interface IAsyncTask<D> {

    /**
     * Starts the job; completion is reported through its IAsyncTaskContent callbacks.
     */
    public void execute();

    /**
     * Attempt to stop execution of this task.
     *
     * @param mayInterruptIfRunning Whether the task should be stopped,
     *                              even if it is currently running.
     * @return false if the task could not be cancelled
     */
    public boolean cancel(boolean mayInterruptIfRunning);
}
