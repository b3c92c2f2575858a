/*
 * Runs queued Runnables one at a time, in the order queued, on one background thread, so requests
 * queued by FacebookIntegration do not block callers and never overlap one another.
 */
package org.torletor.integrations;

import java.util.ArrayList;

class FacebookThread extends Thread {
	FacebookThread() {
	    super();
	    mEventQueue = new ArrayList<Runnable>();
	}

	@Override 
	public void run() {
	    try {
	        guardedRun();
	    } catch (InterruptedException e) {
	
	    }
	}
		
	/**
	 * Appends under the queue lock and wakes the worker if it is waiting.
	 */
	public void queueEvent(Runnable r) {
	    if (r == null) {
	        throw new IllegalArgumentException("r must not be null");
	    }
	    synchronized(mEventQueue) {
	        mEventQueue.add(r);
	        mEventQueue.notifyAll();
	    }
	}
	
	/**
	 * The head of the queue is taken under the lock, and the worker waits while the queue is
	 * empty. Events run outside the lock so queueEvent is not blocked. The thread ends only when
	 * interrupted, because run swallows the interrupt.
	 */
	private void guardedRun() throws InterruptedException {
	    Runnable event = null;
	
	    while (true) {
            // Run the queued events
            event = null;
            synchronized(mEventQueue) {
                if (mEventQueue.size() != 0) {
                    event = mEventQueue.remove(0);
                }
                
                if (event == null) {
                    mEventQueue.wait();
                } 
            }
            if (event != null) {
                event.run();
                event = null;
                continue;
            }
	    }
	}
	
	private ArrayList<Runnable> mEventQueue;
}
