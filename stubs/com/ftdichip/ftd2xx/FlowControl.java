/*
 * Stand-in for the FTDI ftd2xx Java wrapper (com.ftdichip.ftd2xx), simulating the Penso USB
 * interface. Only the members called by the project are present.
 */
package com.ftdichip.ftd2xx;

/**
 * Flow control of the link.
 */
public enum FlowControl {
    NONE
}
