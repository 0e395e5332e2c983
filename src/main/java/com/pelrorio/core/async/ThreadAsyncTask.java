/*
 * Runs an IAsyncTaskContent on its own thread. execute starts the thread, and run calls doCall and
 * then onSuccess, or onFail if an Exception is thrown, with doRelease last.
 */
package com.pelrorio.core.async;

public class ThreadAsyncTask<D> extends Thread implements IAsyncTask<D> {

    protected IAsyncTaskContent<D> content;

    public ThreadAsyncTask(IAsyncTaskContent<D> content) {
        this.content = content;
    }

    @Override
    public void run() {
        try {
            D result = content.doCall();
            // An Exception thrown by onSuccess is also caught below and reported through onFail.
            content.onSuccess(result);
        } catch (Exception e) {
            content.onFail(e);
        } finally {
            content.doRelease();
        }
    }

    @Override
    public void execute() {
        start();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Only a running task can be stopped, and only by an interrupt.
        if (!mayInterruptIfRunning || !isAlive()) return false;
        // An interrupt only stops doCall if doCall checks for it or blocks on an interruptible
        // call.
        interrupt();
        return true;
    }


}
