/*
 * Inherits all behaviour from PensoSMSProtocol1 and only sets protocol version 2 when constructed.
 */
package net.alrevio.protocol;

public class PensoSMSProtocol2 extends PensoSMSProtocol1 {
    
    private static int PROTOCOL_VERSION = 2;
    
    public PensoSMSProtocol2() {
       super();
       setVersion(PROTOCOL_VERSION); 
    }
}
