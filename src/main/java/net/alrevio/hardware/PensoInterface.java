package net.alrevio.hardware;

import com.ftdichip.ftd2xx.DataBits;
import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2xxException;
import com.ftdichip.ftd2xx.FlowControl;
import com.ftdichip.ftd2xx.Parity;
import com.ftdichip.ftd2xx.Port;
import com.ftdichip.ftd2xx.Service;
import com.ftdichip.ftd2xx.StopBits;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class takes care of the FTDI interface of the Penso device.
 */
public class PensoInterface {

    /**
     * Together with the fields below the defaults are 115200 baud, 8 data bits, 1 stop bit, no
     * parity and no flow control.
     */
    public static final int DEFAULT_BAUDRATE = 115200;
    public static final String DEVICE_DESCRIPTION = "Penso-Interface";
    private Device device;
    private boolean connected;
    private int baudRate = DEFAULT_BAUDRATE;
    // Data Communication parameters
    private DataBits dataBits = DataBits.DATA_BITS_8;
    private StopBits stopBits = StopBits.STOP_BITS_1;
    private Parity parity = Parity.NONE;
    private FlowControl flowControl = FlowControl.NONE;

    /**
     * Creates a new PensoInterface object.
     */
    public PensoInterface() {
    }

    /**
     * Creates a new PensoInterface object using the given device.
     *
     * @param device the FTDI device to use
     */
    public PensoInterface(Device device) {
        this.device = device;
    }

    /**
     * Searches for a device with the description set in DEVICE_DESCRIPTION
     * constant.
     *
     * @return PensoInterface object of the found device or null.
     */
    public static PensoInterface find() {
        Logger logger = LoggerFactory.getLogger(PensoInterface.class);
        Device[] devs;
        PensoInterface pi = null;

        try {
            devs = Service.listDevicesByDescription(DEVICE_DESCRIPTION);
            // Only the first found device is used
            for (int i = 0; i < devs.length && i < 1; i++) {
                logger.info("Found device: {}", devs[i].getDeviceDescriptor().getProductDescription());
                pi = new PensoInterface(devs[i]);
            }
        } catch (NoClassDefFoundError e) {
            // FTDI classes not available
        } catch (FTD2xxException e) {
            logger.error("Error in PensoInterface.find(): ", e);
        } catch (IllegalStateException e) {
            logger.error("Error in PensoInterface.find(): ", e);
        } catch (UnsatisfiedLinkError e) {
            logger.error("FTDI library not found!");
        }

        return pi;
    }

    /**
     * Open the device for communication.
     *
     * @throws FTD2xxException
     */
    public void connect() throws FTD2xxException {
        Logger logger = LoggerFactory.getLogger(PensoInterface.class);

        // Without a device this does nothing and connected stays false.
        if (device != null) {
            // A second connect does not reopen the device; it only logs.
            if (isConnected()) {
                logger.error("Already connected to PensoInterface.");
            } else {
                device.open();
                connected = true;
            }
        }
    }

    /**
     * Close the device for communication.
     *
     * @throws FTD2xxException
     */
    public void disconnect() throws FTD2xxException {
        if (device != null) {
            // If close throws, connected is not reset and stays true.
            device.close();
        }

        connected = false;
    }

    /**
     * Configure the port settings of the opened device.
     *
     * @throws FTD2xxException
     */
    public void configure() throws FTD2xxException {
        Logger logger = LoggerFactory.getLogger(PensoInterface.class);

        // Does nothing unless connect() succeeded first.
        if (device != null && isConnected()) {
            logger.debug("Configuring device...");
            // Reset and purge come before the port settings so bytes left from earlier traffic are
            // dropped.
            device.reset();
            device.purgeReceiveBuffer();
            device.purgeTransmitBuffer();

            Port port = device.getPort();

            // --------------------------------
            // Line Characteristics
            // --------------------------------
            port.setBaudRate(baudRate);

            // The data characteristics are only applied when all three values are set. Otherwise
            // the device keeps its current values.
            if (dataBits != null && stopBits != null && parity != null) {
                port.setDataCharacteristics(dataBits, stopBits, parity);
            }

            // --------------------------------
            // Flow Control
            // --------------------------------
            if (flowControl != null) {
                port.setFlowControl(flowControl);
            }

            logger.debug("Configuring done.");
        }
    }

    /**
     * Writes all values of data to the open device. A call to connect() is
     * necessary.
     *
     * @param data Byte array with data to be written
     * @throws FTD2xxException
     */
    public void write(byte[] data) throws FTD2xxException {
        // Writes are silently dropped when not connected.
        if (device != null && connected) {
            device.write(data);
        }
    }

    /**
     * Try to read data from the open device. A call to connect() is necessary.
     *
     * @param buffer byte array for storing the read data
     * @return Number of bytes read (-1 if not connected)
     * @throws FTD2xxException
     */
    public int read(byte[] buffer) throws FTD2xxException {
        // -1 is reserved for "not connected"; otherwise the count is passed through from the
        // device.
        if (device != null && connected) {
            return device.read(buffer);
        } else {
            // not connected
            return -1;
        }
    }

    public void setDevice(Device newDevice) {
        this.device = newDevice;
    }

    public Device getDevice() {
        return this.device;
    }

    public String getDeviceDescription() throws FTD2xxException {
        String desc = null;

        if (device != null) {
            desc = device.getDeviceDescriptor().getProductDescription();
        }

        return desc;
    }

    public synchronized boolean isConnected() {
        return connected;
    }
}
