package net.alrevio.util;

/**
 * Measures the milliseconds between start and stop.
 */
public class StopWatch {

	private long startTime;
	private long stopTime;

	public void start() {
		startTime = System.currentTimeMillis();
		stopTime = startTime;
	}

	public void stop() {
		stopTime = System.currentTimeMillis();
	}

	/**
	 * Elapsed milliseconds between the last start and stop.
	 */
	public long get() {
		return stopTime - startTime;
	}
}
