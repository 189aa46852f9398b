/*
 * Stand-in for the FTDI ftd2xx Java wrapper (com.ftdichip.ftd2xx), simulating the Penso USB
 * interface. Only the members called by the project are present.
 */
package com.ftdichip.ftd2xx;

/**
 * The descriptor of the simulated interface, as stored in its EEPROM.
 */
public class DeviceDescriptor {

    static final String PRODUCT_DESCRIPTION = "Penso-Interface";

    public String getManufacturer() {
        return "FTDI";
    }

    public String getManufacturerID() {
        return "FT";
    }

    public String getProductDescription() {
        return PRODUCT_DESCRIPTION;
    }

    public String getSerialNumber() {
        return "PI000001";
    }

    public int getProductID() {
        return 0x6001;
    }

    public int getVendorID() {
        return 0x0403;
    }
}
