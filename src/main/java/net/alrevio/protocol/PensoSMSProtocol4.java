package net.alrevio.protocol;

/**
 * This class implements a parser for the Penso SMS raw data format version 4.
 * 
 * It uses the same decoding as the version 3 format.
 *
 */

public class PensoSMSProtocol4 extends PensoSMSProtocol3 {
	
	private static int PROTOCOL_VERSION = 4;
	
	/**
	 * Defined by the protocol version!!
	 */
	public PensoSMSProtocol4() {
		super();
		// This runs after the superclass constructor has set 3, so 4 wins.
		setVersion(PROTOCOL_VERSION);
	}
	
}
