/*
 * Opens a USB SCSI fingerprint device and, when the normal open fails, power-cycles the sensor by
 * writing ASCII digits to two sysfs control files and tries once more. The reset blocks the
 * calling thread for about 2.5 seconds.
 */
package com.mx.garvarel.api.msc.bp990;

import android.content.Context;
import android.os.SystemClock;

import com.mx.garvarel.driver.msc.MxUsbDriver;
import com.mx.garvarel.driver.msc.MxUsbScsiDriver;
import com.mx.garvarel.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Bp990UsbDriver extends MxUsbScsiDriver {

    private final static String TAG = "Bp990UsbScsiDriver";
    private final static String PATH_FINGER_POWER = "/sys/nexgo/power_ctl/finger_pwr_en";
    private final static String PATH_ENABLE_USB = "/sys/nexgo/usb/enable_micro_usb";

    public Bp990UsbDriver(Context context, int vid, int pid) {
        super(context, vid, pid);
    }

    public Bp990UsbDriver(Context context, MxUsbDriver.VidPid... vidPidIds) {
        super(context, vidPidIds);
    }

    @Override
    public boolean isOpen() {
        return super.isOpen();
    }

    /**
     * Returns the base result at once when it is a non-negative descriptor. Otherwise it runs one
     * power cycle and returns the second open attempt's result unchanged, even if it is negative.
     * It is synchronized, so two threads cannot interleave resets and opens on the same driver.
     */
    @Override
    public synchronized int open(int flag) {
        int fd = super.open(flag);
        if (fd >= 0) {
            return fd;
        }
        resetFingerDevice();
        return super.open(flag);
    }

    /**
     * Turns power off and writes 1 to the USB control node, then waits 500 ms. It then reverses
     * both writes and waits 2000 ms, so the retry in open starts only after both waits.
     */
    private void resetFingerDevice() {
        LogUtils.d(TAG, "resetFingerDevice");
        setFileValue(PATH_FINGER_POWER, '0');
        setFileValue(PATH_ENABLE_USB, '1');
        SystemClock.sleep(500);
        setFileValue(PATH_FINGER_POWER, '1');
        setFileValue(PATH_ENABLE_USB, '0');
        SystemClock.sleep(2000);
    }

    /**
     * Skips a missing node without a write. Otherwise FileOutputStream.write(int) writes the
     * char's low byte, so '1' becomes 0x31. An IOException is printed and swallowed, so the reset
     * goes on with its next step.
     */
    private static void setFileValue(String path, char value) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean getFileValue(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        byte[] read_buf = new byte[1];
        try (FileInputStream fis = new FileInputStream(path)) {
            fis.read(read_buf);
            if (read_buf[0] - '0' != 0) {
                return true;
            }else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
