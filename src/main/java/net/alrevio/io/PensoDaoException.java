package net.alrevio.io;

/**
 * Exception wrapper for io errors 
 * caused by Penso DAO classes.
 *
 */

public class PensoDaoException extends Exception {

	/**
	 * The Constructor.
	 *
	 */
	public PensoDaoException() {
		// nothing to do!
	}

	/**
	 * The Constructor.
	 *
	 * @param s
	 */
	public PensoDaoException( String s) {
		// PensoCache.remove passes German message text here.
		super(s);
	}
}
