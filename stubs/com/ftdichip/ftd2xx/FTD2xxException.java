/*
 * Stand-in for the FTDI ftd2xx Java wrapper (com.ftdichip.ftd2xx), simulating the Penso USB
 * interface. Only the members called by the project are present.
 */
package com.ftdichip.ftd2xx;

import java.io.IOException;

/**
 * Signals a failed operation on a device, e.g. one that is not open or has been unplugged.
 */
public class FTD2xxException extends IOException {

    private static final long serialVersionUID = 1L;

    public FTD2xxException(String message) {
        super(message);
    }

    public FTD2xxException(String message, Throwable cause) {
        super(message, cause);
    }
}
