package com.zenremex.ep;

/**
 * The single-instance listener's thread. A daemon, so it never keeps the process alive after the
 * last window closes.
 */
public class ExtendedThread extends Thread {
	public ExtendedThread() {
		setDaemon(true);
	}

	public boolean isStopped() {
		return !isAlive();
	}
}
