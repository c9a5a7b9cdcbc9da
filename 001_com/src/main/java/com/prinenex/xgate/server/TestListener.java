package com.prinenex.xgate.server;

/**
 * Listener of ThreadPool.main: prints what happened to each task.
 */
public class TestListener implements TaskListener {
    public void taskFinished (Runnable task) {
        System.out.println ("Finished " + task);
    }

    public void taskAborted (Runnable task, Throwable t) {
        System.out.println ("Aborted " + task + ": " + t);
    }
}
