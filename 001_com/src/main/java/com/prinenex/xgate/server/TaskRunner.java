package com.prinenex.xgate.server;

/**
 * Runner thread of a ThreadPool: takes the pool's tasks one after the other and reports each as
 * finished or aborted. It is a daemon, so it does not keep the program alive.
 */
public class TaskRunner extends Thread {
    private ThreadPool pool;
    private boolean debug = false;

    public TaskRunner (ThreadPool pool) {
        this.pool = pool;
        setDaemon (true);
    }

    public void setDebug (boolean debug) { this.debug = debug; }

    public void run () {
        while (true) {
            Runnable task = pool.getTask ();
            if (debug) { System.out.println (getName () + " runs " + task); }
            try {
                task.run ();
            } catch (Throwable t) {
                if (debug) { System.out.println (getName () + " aborted " + task + ": " + t); }
                pool.tellTaskAborted (task, t);
                continue;
            }
            pool.tellTaskFinished (task);
        }
    }
}
