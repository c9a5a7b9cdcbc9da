package com.prinenex.xgate.server;

/**
 * Task of ThreadPool.main: sleeps for the given time on the runner that takes it.
 */
public class TestTask implements Runnable {
    private int millis;

    public TestTask (int millis) { this.millis = millis; }

    public void run () {
        System.out.println (Thread.currentThread ().getName () + " starts " + this);
        try { Thread.sleep (millis); } catch (InterruptedException ex) {}
    }

    public String toString () { return "TestTask(" + millis + " ms)"; }
}
