/*
 * Stand-in for the FTDI ftd2xx Java wrapper (com.ftdichip.ftd2xx), simulating the Penso USB
 * interface. Only the members called by the project are present.
 */
package com.ftdichip.ftd2xx;

/**
 * Keeps the link settings of a device. Settings can only be changed while the device is open.
 */
public class Port {

    private final Device device;
    private int baudRate;
    private DataBits dataBits;
    private StopBits stopBits;
    private Parity parity;
    private FlowControl flowControl;

    Port(Device device) {
        this.device = device;
    }

    public void setBaudRate(int baudRate) throws FTD2xxException {
        device.checkOpen();
        this.baudRate = baudRate;
    }

    public void setDataCharacteristics(DataBits dataBits, StopBits stopBits, Parity parity)
            throws FTD2xxException {
        device.checkOpen();
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    public void setFlowControl(FlowControl flowControl) throws FTD2xxException {
        device.checkOpen();
        this.flowControl = flowControl;
    }

    @Override
    public String toString() {
        return "Port[baudRate=" + baudRate + ", dataBits=" + dataBits + ", stopBits=" + stopBits
                + ", parity=" + parity + ", flowControl=" + flowControl + "]";
    }
}
