/*
 * Wraps a tty device as a pair of file streams. The line settings come from running the stty
 * program, so the device must be one stty accepts and the process must be allowed to start it.
 */
package com.mx.garvarel.driver.uart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A serial device file opened for reading and writing, in raw mode at the given baud rate (set
 * with stty).
 */
public class SerialPort {

    private final File device;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    /**
     * @throws IOException when the file cannot be opened or is no serial port
     */
    public SerialPort(File device, int baudRate, int flags) throws IOException {
        this.device = device;
        // The rate is set before either stream opens, so a file that stty rejects throws without
        // leaving any stream open.
        if (!setBaudrate(baudRate)) {
            throw new IOException("Not a serial port: " + device);
        }
        inputStream = new FileInputStream(device);
        outputStream = new FileOutputStream(device);
    }

    public FileInputStream getInputStream() {
        return inputStream;
    }

    public FileOutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * @return true when the port took the rate
     */
    public boolean setBaudrate(int baudRate) {
        try {
            // For baud 115200 this runs stty -F path raw -echo 115200. Error output is merged into
            // standard output, and only the exit code is read, where 0 means success.
            Process stty = new ProcessBuilder("stty", "-F", device.getPath(), "raw", "-echo", String.valueOf(baudRate))
                    .redirectErrorStream(true).start();
            return stty.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void close() {
        try {
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
        } catch (IOException ignore) {
        }
        // Nulling both streams makes the getters return null after close and turns a second close
        // into a no-op.
        inputStream = null;
        outputStream = null;
    }
}
