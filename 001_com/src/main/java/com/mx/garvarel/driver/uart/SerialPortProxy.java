/*
 * Opens a serial device, exposes its output stream for writes, and runs a background thread that
 * reads bytes and passes each chunk to a callback. open builds the port, takes both streams and
 * starts the reader. The callback can be set before or after open, because setReadCallBack keeps
 * it on the proxy and also forwards it to a reader thread that already exists. close shuts both
 * streams, interrupts the reader and closes the port.
 */
package com.mx.garvarel.driver.uart;

import com.mx.garvarel.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPortProxy {
    private static final String TAG = "Mx-" + SerialPortProxy.class.getSimpleName();

    private SerialPort serialPort;
    private FileOutputStream outputStream;
    private FileInputStream inputStream;
    private ReadThread readThread;
    private ReadCallBack readCallBack;

    /**
     * Returns -1 if the SerialPort constructor throws, otherwise 0 once the reader has started.
     * readBufferSize sets the size of the buffer each read fills, so no callback gets more than
     * that many bytes.
     */
    public int open(String path, int baudRate, int readBufferSize) {


        try {
            serialPort = new SerialPort(new File(path), baudRate, 0);
        } catch (Exception e) {
            return -1;
        }

        inputStream = serialPort.getInputStream();
        outputStream = serialPort.getOutputStream();

        readThread = new ReadThread(inputStream, readBufferSize);

        // A callback set before open is handed to the new thread here. Without this, reads would
        // be dropped, because the thread skips delivery while its callback is null.
        if (null != readCallBack) {
            readThread.setReadCallBack(readCallBack);
        }

        readThread.start();

        return 0;
    }

    /**
     * Must follow a successful open, because serialPort is used without a null check. The result
     * is only logged and not returned.
     */
    public void updateBaudrate(int baudRate) {
        boolean result = serialPort.setBaudrate(baudRate);
        LogUtils.i(TAG, "updateBaudrate: " + baudRate + " Result :" + result);
    }

    /**
     * Opened means both streams are non-null. close nulls them, so this turns false after a clean
     * close.
     */
    public boolean isOpened() {
        return inputStream != null && outputStream != null;
    }

    /**
     * The finally block still interrupts the reader and closes the port if closing a stream
     * throws, and that exception is swallowed.
     */
    public void close() {
        try {
            if (null != inputStream) {
                inputStream.close();
                inputStream = null;
            }
            if (null != outputStream) {
                outputStream.close();
                outputStream = null;
            }
        } catch (Exception ignore) {

        } finally {
            if (null != readThread) {
                readThread.interrupt();
            }
            if (null != serialPort) {
                serialPort.close();
            }
        }
    }

    public void setReadCallBack(ReadCallBack readCallBack) {
        this.readCallBack = readCallBack;
        if (null != readThread) {
            readThread.setReadCallBack(readCallBack);
        }
    }

    /**
     * Fails with IOException before open or after close instead of discarding the data.
     */
    public void write(byte[] buffer, int off, int len) throws IOException {
        if (null != outputStream) {
            outputStream.write(buffer, off, len);
        } else {
            throw new IOException("outputStream == null ");
        }
    }

    class ReadThread extends Thread {
        private FileInputStream inputStream;
        private ReadCallBack readCallBack;
        private int bufferSize;

        ReadThread(FileInputStream inputStream, int bufferSize) {
            this.inputStream = inputStream;
            this.bufferSize = bufferSize;
        }

        void setReadCallBack(ReadCallBack readCallBack) {
            this.readCallBack = readCallBack;
        }

        /**
         * The loop runs until the thread is interrupted or read returns -1, and any exception ends
         * it with a warning. One buffer is reused for every read, so only the first size bytes are
         * valid and a callback must copy what it keeps. For example, with a 64-byte buffer a
         * 10-byte read gives onReadBytes(buffer, 10).
         */
        @Override
        public void run() {
            super.run();
            LogUtils.v(TAG, "ReadThread Start ," + hashCode());
            try {
                int size;
                byte[] buffer = new byte[bufferSize];
                while (!this.isInterrupted()) {
                    if ((size = inputStream.read(buffer)) != -1) {
                        if (null != readCallBack) readCallBack.onReadBytes(buffer, size);
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                LogUtils.w(TAG, "ReadThread Error", e);
            }
            LogUtils.v(TAG, "ReadThread End , " + hashCode());
        }
    }

    /**
     * Called on the reader thread, not on the thread that opened the port.
     */
    public interface ReadCallBack {
        void onReadBytes(byte[] bytes, int length);
    }
}
