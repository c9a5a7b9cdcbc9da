package com.prinenex.xgate.server;

/**
 * Told by the ThreadPool's runners when a task has run to its end or has thrown.
 */
public interface TaskListener {
    public void taskFinished (Runnable task);

    public void taskAborted (Runnable task, Throwable t);
}
