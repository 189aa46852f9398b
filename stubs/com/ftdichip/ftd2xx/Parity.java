/*
 * Stand-in for the FTDI ftd2xx Java wrapper (com.ftdichip.ftd2xx), simulating the Penso USB
 * interface. Only the members called by the project are present.
 */
package com.ftdichip.ftd2xx;

/**
 * Parity of a character.
 */
public enum Parity {
    NONE
}
