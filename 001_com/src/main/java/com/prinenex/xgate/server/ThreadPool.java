/*
 * Runs submitted tasks on a fixed set of named worker threads fed from one shared FIFO queue, and
 * counts tasks not yet reported done. submitTask raises the count and queues the task, and getTask
 * blocks until a task is queued and then removes it. tellTaskFinished or tellTaskAborted informs
 * listeners and then lowers the count, which lets waitForAllTasks return.
 */
package com.prinenex.xgate.server;

import java.util.Enumeration;
import java.util.Vector;

public class ThreadPool {
    private int taskCount = 0;
    long startTime = System.currentTimeMillis();

    private Vector listeners = new Vector();

    private Vector taskQueue = new Vector();

    public ThreadPool (int capacity) { this (capacity, false); }

    /**
     * Starts capacity runner threads, named taskRunner_1 up to taskRunner_capacity, and gives each
     * one this pool; a capacity of zero or less starts none.
     */
    public ThreadPool (int capacity, boolean logging) {
        for (int i = 1; i <= capacity; i++) {
            TaskRunner tr = new TaskRunner (this);
            tr.setName ("taskRunner_" + i);
            tr.setDebug (logging);
            tr.start ();
        }
    }

    /**
     * Wakes every waiter once the count drops to zero or below, which is what releases
     * waitForAllTasks.
     */
    private synchronized void deltaTaskCount (int i) {
        taskCount += i;
        if (taskCount <= 0) { notifyAll (); }
    }

    /**
     * Returns at once if nothing is outstanding; an interrupt is ignored and the wait resumes.
     */
    public synchronized void waitForAllTasks () {
        while (taskCount > 0) {
            try { wait (); } catch (InterruptedException ex) {}
        }
    }

    public synchronized void submitTask (Runnable task) {
        // The count is raised before the task is queued, so it cannot read zero while this task is
        // still pending.
        deltaTaskCount (+1);
        taskQueue.addElement (task);
        notifyAll ();
    }

    /**
     * Takes the oldest task; the single notify passes the wakeup on to one other thread waiting on
     * this monitor.
     */
    public synchronized Runnable getTask () {
        while (taskQueue.isEmpty ()) {
            try { wait (); } catch (InterruptedException ex) {}
        }
        Runnable task = (Runnable)taskQueue.firstElement ();
        taskQueue.removeElementAt (0);
        notify ();
        return task;
    }

    public void addTaskListener (TaskListener listener) {
        listeners.addElement (listener);
    }

    /**
     * Listener errors are swallowed, so every listener is called and the count is still lowered.
     */
    void tellTaskFinished (Runnable task) {
        for (Enumeration e = listeners.elements (); e.hasMoreElements (); ) {
            try { ((TaskListener)e.nextElement ()).taskFinished (task); }
            catch (Throwable t) {}
        }

        deltaTaskCount (-1);
    }

    void tellTaskAborted (Runnable task, Throwable tr) {
        for (Enumeration e = listeners.elements (); e.hasMoreElements (); ) {
            try {
                ((TaskListener)e.nextElement ()).taskAborted (task, tr);
            } catch (Throwable t) {}
        }
        deltaTaskCount (-1);
    }

    /**
     * Starts four runners and submits ten tasks; for i = 10 the argument is 1001 * (10 % 6 + 1) =
     * 5005, and over the loop the values run through multiples of 1001 from 1001 to 6006.
     */
    public static void main(String[] args) {
        ThreadPool tp = new ThreadPool(4);
        tp.addTaskListener(new TestListener());
        for (int i = 10; i > 0; i--) {
            tp.submitTask(new TestTask(1001 * ((i % 6) + 1)));
        }
        System.out.println("Main is waiting for all tasks ...");
        tp.waitForAllTasks();
        System.out.println("Main is exiting ...");
    }
}
