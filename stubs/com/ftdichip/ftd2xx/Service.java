/*
 * Stand-in for the FTDI ftd2xx Java wrapper (com.ftdichip.ftd2xx), simulating the Penso USB
 * interface. Only the members called by the project are present.
 */
package com.ftdichip.ftd2xx;

import java.io.File;

/**
 * Lists the plugged devices. The simulated interface is plugged while the system property
 * {@value #FRAMES_PROPERTY} names a readable file of scale frames, one frame per line.
 */
public final class Service {

    public static final String FRAMES_PROPERTY = "penso.interface.frames";

    private Service() {
    }

    /**
     * Returns the plugged devices with the given product description.
     *
     * @param description the product description to look for
     * @return the matching devices, empty when none is plugged
     */
    public static Device[] listDevicesByDescription(String description) {
        String name = System.getProperty(FRAMES_PROPERTY);

        if (name != null && DeviceDescriptor.PRODUCT_DESCRIPTION.equals(description)) {
            Device device = new Device(new File(name));
            if (device.isPresent()) {
                return new Device[] {device};
            }
        }
        return new Device[0];
    }
}
