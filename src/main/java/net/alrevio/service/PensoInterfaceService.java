/*
 * Polls a PensoInterface device from a loop that runs until the quit flag is set, and reports to
 * its observers either a String of received text or a PensoInterfaceEvent value. While the search
 * flag is set, the loop calls PensoInterface.find() once per second and connects and configures
 * the device it returns. After that it clears search and reads every 10 ms. Incoming bytes gather
 * in data until a newline appears, and then the whole accumulated text goes to observers. After
 * startSync the loop sends the request for record 0 and raises TIMEOUT once no later request
 * follows within the timeout; syncing, record and lastRequestAt are shared with callers through
 * locks on this object.
 */
package net.alrevio.service;

import com.ftdichip.ftd2xx.FTD2xxException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;

import net.alrevio.hardware.PensoInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PensoInterfaceService extends Observable implements Runnable {

    /**
     * Formatted with the record number, so record 3 gives "gsd 3\r\n", which is the command
     * requestData writes.
     */
    private static final String GET_SMS_DATA_CMD = "gsd %d\r\n";
    public enum PensoInterfaceEvent {CONNECTED, DISCONNECTED, ERROR, RECONNECT, RX, TX, TIMEOUT, SYNCING};
    /**
     * Sleep between loop passes while searching; INTERVAL_READ applies instead once search is
     * cleared.
     */
    private static final int INTERVAL_SEARCH = 1000;  // 1 sec

    private static final int INTERVAL_READ = 10; // 10 ms
    /**
     * Starting value of timeout in ms, the age after which the loop treats the last sync request
     * as unanswered.
     */
    private static final int DEFAULT_TIMEOUT = 5000; // 5 sec
    private static final int MAX_TRIES = 3;

    // Search for found pensoInterfaces
    private boolean search = true;

    public static final int BUFFER_SIZE = 4096;

    /**
     * Filled by each read in the loop; only the first length bytes are decoded into data.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];
    /**
     * Holds the text received since the last notification and is replaced by a new builder after
     * each one.
     */
    private StringBuilder data = new StringBuilder();

    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * The service's own flag, set once connect succeeds and cleared on connect or read errors;
     * isConnected, write and read check it, while the loop asks the device instead.
     */
    private boolean connected = false;

    /**
     * Number of the next record to request; stopSync resets it to 0 and requestData advances it.
     */
    private int record = 0;

    private int tries = 0;

    /**
     * Time in ms of the last request; 0 means none has been sent in the current sync, which makes
     * the loop send the first one.
     */
    private long lastRequestAt = 0;

    private boolean syncing = false;

    private int timeout = DEFAULT_TIMEOUT;

    /**
     * Current device or null; cleared after a failed read or connect so that the search can take
     * up a device again.
     */
    PensoInterface pensoInterface;

    /**
     * Once true, run returns after finishing the current pass.
     */
    private boolean quit = false;


    @Override
    public void run() {
        Logger logger = LoggerFactory.getLogger(PensoInterface.class);

        while (!quit) {

            // check for data on the interface
            if (pensoInterface != null && pensoInterface.isConnected()) {
                try {
                    int length = pensoInterface.read(buffer);
                    if (length > 0) {
                        logger.debug("Read result is: {}", length);

                        // Decodes only the bytes just read, using the platform default charset.
                        data.append(new String(buffer,0,length));

                        // The whole accumulated text is sent, including anything after the
                        // newline; reads of "12;3" and then "4\r\n" notify "12;34\r\n".
                        if (data.indexOf("\n") >= 0) {
                            logger.debug("Detected newline!");
                            setChanged();
                            // Passes a String, while every other notification passes a
                            // PensoInterfaceEvent, so observers tell them apart by type.
                            notifyObservers(data.toString());
                            data = new StringBuilder();
                        }
                    }
                } catch (FTD2xxException e) {
                    logger.error("Error in read attempt: {}", e.getMessage());
                    // Ends any sync so that a later connection starts again from record 0.
                    stopSync();
                    connected = false;
                    // A failure to disconnect is ignored, and the device is dropped anyway.
                    try {
                        pensoInterface.disconnect();
                    } catch (FTD2xxException e1) {}
                    pensoInterface = null;
                    // Puts the loop back on the 1 s search so that a device can be found and
                    // connected again.
                    search = true;
                    setChanged();
                    notifyObservers(PensoInterfaceEvent.DISCONNECTED);
                }

                // Locked on this so that startSync, stopSync and requestData cannot change
                // syncing, record or lastRequestAt partway through this check.
                synchronized (this) {
                    if (syncing) {
                        if (lastRequestAt == 0) {
                            // First pass of a sync, where requestData sends record 0 and advances
                            // record to 1.
                            record = 0;
                            requestData();
                            lastRequestAt = System.currentTimeMillis();
                        } else if (lastRequestAt < System.currentTimeMillis() - getTimeout()) {
                            // Reached once lastRequestAt is older than timeout; with 5000 ms and a
                            // request at time t, the first pass after t+5000 lands here.
                            setChanged();
                            notifyObservers(PensoInterfaceEvent.TIMEOUT);
                            stopSync();
                        }
                    }
                }
            }

            // scan for new and removed interfaces
            if (search) {
                PensoInterface pi = PensoInterface.find();

                if (pi != null) {
                    // A device found while one is already held is not replaced.
                    if (pensoInterface == null) {
                        logger.debug("New PensoInterface found!");
                        pensoInterface = pi;
                        try {
                            // connected is set between connect and configure, so a configure
                            // failure reaches the catch, which clears it again.
                            pensoInterface.connect();
                            connected = true;
                            pensoInterface.configure();
                            setChanged();
                            notifyObservers(PensoInterfaceEvent.CONNECTED);
                            // Switches the sleep to the 10 ms read interval.
                            setSearch(false); // found a pensoInterface -> stop search
                        } catch (FTD2xxException e) {
                            logger.error("Could not open and configure Penso-Interface: {}", e.getMessage());
                            try {
                                // close all, something went wrong
                                pensoInterface.disconnect();
                            } catch (FTD2xxException e1) {}
                            // search stays set, so the next pass 1 s later tries again.
                            pensoInterface = null;
                            connected = false;
                        }
                    }
                } else {
                    if (!search) {
                        search = true;
                        setChanged();
                        notifyObservers(PensoInterfaceEvent.DISCONNECTED);
                    }
                }
            }

            // InterruptedException is ignored; only quit ends the loop.
            try {
                if (search) {
                    Thread.sleep(INTERVAL_SEARCH);
                } else {
                    Thread.sleep(INTERVAL_READ);
                }
            } catch (InterruptedException ie) {}
        }

    }

    /**
     * Writes the command for the current record, then stamps lastRequestAt and advances record, so
     * each call restarts the loop's timeout window. Does nothing when no device is connected. A
     * write error sends ERROR to observers and stops the sync.
     */
    public synchronized void requestData() {
        Logger logger = LoggerFactory.getLogger(getClass());

        if (pensoInterface != null && pensoInterface.isConnected()) {
            logger.debug("Request data: {}", record);

            StringBuilder cmd = new StringBuilder();

            cmd.append(String.format(GET_SMS_DATA_CMD, record));

            try {
                pensoInterface.write(cmd.toString().getBytes());
            } catch (FTD2xxException e) {
                logger.error("Error in requestData attempt: {}", e.getMessage());
                setChanged();
                notifyObservers(PensoInterfaceEvent.ERROR);
                stopSync();
            }
            lastRequestAt = System.currentTimeMillis();
            record++;
        }
    }

    public synchronized PensoInterface getPensoInterface() {
        return pensoInterface;
    }

    /**
     * Set the search mode.
     *
     * @param search starts or stops the search for a Penso-Interface.
     */
    public void setSearch(boolean search) {
        this.search = search;
    }

    public boolean isSearch() {
        return search;
    }


    public void write(byte[] buffer) throws FTD2xxException {
        // Reads the field once, so the null check and the write use the same reference even if the
        // loop clears the field in between.
        PensoInterface pi = pensoInterface;
        if (pi != null && isConnected()) {
            pi.write(buffer);
            // TX is only sent after the write returns, because a failed write throws first.
            setChanged();
            notifyObservers(PensoInterfaceEvent.TX);
        }
    }

    /**
     * Returns -1 without reading when not connected; otherwise returns the device's count and
     * sends RX after every read, even one that returns 0.
     */
    public int read(byte[] buffer) throws FTD2xxException {
        int length = -1;
        if (pensoInterface != null && isConnected()) {
            length = pensoInterface.read(buffer);
            setChanged();
            notifyObservers(PensoInterfaceEvent.RX);
        }
        return length;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public synchronized boolean isSyncing() {
        return syncing;
    }

    public synchronized void startSync() {
        // Resets record and lastRequestAt to 0 first, so a sync that is already running restarts;
        // the loop sends the first request on its next pass.
        stopSync();
        syncing = true;
    }

    public synchronized void stopSync() {
        syncing = false;
        lastRequestAt = 0;
        record = 0;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Value in ms, compared by the loop against the age of lastRequestAt.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
