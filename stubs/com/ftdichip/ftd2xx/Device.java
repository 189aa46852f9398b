/*
 * Stand-in for the FTDI ftd2xx Java wrapper (com.ftdichip.ftd2xx), simulating the Penso USB
 * interface. Only the members called by the project are present.
 */
package com.ftdichip.ftd2xx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The simulated interface. Written text is collected until a line end; each line is a command.
 * "gsd n" is answered with line n (from 0) of the frames file, read at that moment, or with
 * "No Data" past its end. The replies wait in one queue until they are read. The device counts as
 * unplugged once its frames file is no longer readable.
 */
public class Device {

    private static final Pattern GET_SMS_DATA = Pattern.compile("gsd\\s+(\\d{1,9})");
    private static final String CRLF = "\r\n";

    private final File frames;
    private final DeviceDescriptor descriptor = new DeviceDescriptor();
    private final Port port = new Port(this);
    private final StringBuilder input = new StringBuilder();
    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
    private boolean open;

    Device(File frames) {
        this.frames = frames;
    }

    boolean isPresent() {
        return frames.isFile() && frames.canRead();
    }

    private void checkPresent() throws FTD2xxException {
        if (!isPresent()) {
            throw new FTD2xxException("Device not present: " + frames);
        }
    }

    synchronized void checkOpen() throws FTD2xxException {
        checkPresent();
        if (!open) {
            throw new FTD2xxException("Device not open");
        }
    }

    public synchronized void open() throws FTD2xxException {
        checkPresent();
        open = true;
    }

    /**
     * Closes the device and drops pending data; an unopened device stays as it is.
     */
    public synchronized void close() {
        open = false;
        input.setLength(0);
        replies.reset();
    }

    public synchronized void reset() throws FTD2xxException {
        checkOpen();
        input.setLength(0);
        replies.reset();
    }

    public synchronized void purgeReceiveBuffer() throws FTD2xxException {
        checkOpen();
        replies.reset();
    }

    public synchronized void purgeTransmitBuffer() throws FTD2xxException {
        checkOpen();
        input.setLength(0);
    }

    public DeviceType getType() {
        return DeviceType.FT_232R;
    }

    public Port getPort() {
        return port;
    }

    public DeviceDescriptor getDeviceDescriptor() throws FTD2xxException {
        checkPresent();
        return descriptor;
    }

    /**
     * Takes the bytes and answers every command line they complete.
     *
     * @param data the bytes to send
     * @throws FTD2xxException when the device is not open or is unplugged
     */
    public synchronized void write(byte[] data) throws FTD2xxException {
        checkOpen();
        input.append(new String(data, StandardCharsets.ISO_8859_1));

        int end;
        while ((end = input.indexOf("\n")) >= 0) {
            String line = input.substring(0, end).trim();
            input.delete(0, end + 1);
            if (!line.isEmpty()) {
                reply(answer(line));
            }
        }
    }

    /**
     * Moves pending reply bytes into the buffer without waiting.
     *
     * @param buffer the buffer to fill
     * @return the number of bytes read, 0 when nothing is pending
     * @throws FTD2xxException when the device is not open or is unplugged
     */
    public synchronized int read(byte[] buffer) throws FTD2xxException {
        checkOpen();
        byte[] pending = replies.toByteArray();
        int count = Math.min(buffer.length, pending.length);

        System.arraycopy(pending, 0, buffer, 0, count);
        replies.reset();
        replies.write(pending, count, pending.length - count);
        return count;
    }

    private String answer(String line) throws FTD2xxException {
        Matcher m = GET_SMS_DATA.matcher(line);

        if (!m.matches()) {
            return "Error: unknown command " + line;
        }
        int n = Integer.parseInt(m.group(1));
        try {
            List<String> lines = Files.readAllLines(frames.toPath(), StandardCharsets.ISO_8859_1);
            return n < lines.size() ? lines.get(n) : "No Data";
        } catch (IOException e) {
            throw new FTD2xxException("Device not present: " + frames, e);
        }
    }

    private void reply(String text) {
        byte[] bytes = (text + CRLF).getBytes(StandardCharsets.ISO_8859_1);
        replies.write(bytes, 0, bytes.length);
    }
}
