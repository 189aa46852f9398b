/*
 * Stand-in for the FTDI ftd2xx Java wrapper (com.ftdichip.ftd2xx), simulating the Penso USB
 * interface. Only the members called by the project are present.
 */
package com.ftdichip.ftd2xx;

/**
 * Number of stop bits of a character.
 */
public enum StopBits {
    STOP_BITS_1
}
