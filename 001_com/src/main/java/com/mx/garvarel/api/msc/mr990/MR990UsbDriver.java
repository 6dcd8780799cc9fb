/*
 * Opens a USB SCSI fingerprint device for the MR990. When the normal open fails, it toggles power
 * and USB control nodes under /sys with ASCII digits and retries once. Each reset sleeps the
 * caller for 2.5 seconds in total.
 */
package com.mx.garvarel.api.msc.mr990;

import android.content.Context;
import android.os.SystemClock;

import com.mx.garvarel.driver.msc.MxUsbDriver;
import com.mx.garvarel.driver.msc.MxUsbScsiDriver;
import com.mx.garvarel.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MR990UsbDriver extends MxUsbScsiDriver {

    private final static String TAG = "MR990UsbScsiDriver";
    private final static String PATH_FINGER_POWER = "/sys/nexgo/power_ctl/finger_pwr_en";
    private final static String PATH_ENABLE_USB = "/sys/nexgo/usb/enable_micro_usb";

    public MR990UsbDriver(Context context, int vid, int pid) {
        super(context, vid, pid);
    }

    public MR990UsbDriver(Context context, MxUsbDriver.VidPid... vidPidIds) {
        super(context, vidPidIds);
    }

    @Override
    public boolean isOpen() {
        return super.isOpen();
    }

    /**
     * A non-negative result from the base open is returned directly. A negative one leads to
     * exactly one reset and one further attempt, and that attempt's value, success or error, is
     * what the caller sees. Synchronization keeps resets from overlapping across threads.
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
     * Writes '0' to the ID card power node and '1' to USB enable, then sleeps 500 ms. It then
     * writes '1' to the id_fp_en node and '0' to USB enable, and sleeps 2000 ms before returning
     * to open.
     */
    private void resetFingerDevice() {
        LogUtils.d(TAG, "resetFingerDevice");
        setFileValue("/sys/nexgo/power_ctl/idcard_pwr_en", '0');
        setFileValue(PATH_ENABLE_USB, '1');
        SystemClock.sleep(500);
        setFileValue("/sys/nexgo/power_ctl/id_fp_en", '1');
        setFileValue(PATH_ENABLE_USB, '0');
        SystemClock.sleep(2000);

    }

    /**
     * A node that does not exist is silently skipped. The char is written as a single byte, so '0'
     * becomes 0x30. Write errors are logged through printStackTrace and ignored, so later reset
     * steps still run.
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
            if (read_buf[0] - '0' == 0) {
                return false;
            } else {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
