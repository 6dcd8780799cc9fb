/*
 * Exercises the FPR300 API from FPR300ApiFactory against a StubReader registered with
 * Robolectric's USB manager. One test opens the device, reads info and serial, and captures before
 * and after a finger is set, then closes. The other test revokes the package's USB permission
 * before opening. Each test attaches the reader before it calls openDevice.
 */
package com.mx.garvarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.mx.garvarel.api.fpr300.FPR300Api;
import com.mx.garvarel.api.fpr300.FPR300ApiFactory;
import com.mx.garvarel.common.MxImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.usb.StubReader;

/** FPR300ApiFactory: version, finger state and image packages over opcode 0x70. */
@RunWith(RobolectricTestRunner.class)
public class Fpr300Test {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void capturesA400x500ImageWithItsAreaScore() {
        StubReader reader = StubReader.attach(context, 0x0401, 0x542B).setVersion("FPR-300 V3.1").setSerialNumber("FPR-7");
        FPR300Api api = FPR300ApiFactory.getInstance(context);
        assertTrue(api.openDevice() > 0);
        assertTrue(api.isDeviceOpened());
        try {
            assertEquals("FPR-300 V3.1", api.getDeviceInfo().data);
            assertEquals("FPR-7", api.getDeviceSerialNumber().data);
            assertFalse(api.detectFinger().data);
            // With no finger set, a timeout of 30 answers ERR_TIMEOUT. A timeout of -2 still
            // returns a frame of 400*500 bytes although no finger is present.
            assertEquals(FPR300Api.ERR_TIMEOUT, api.getImage(30).code);
            MxImage blank = api.getImage(-2).data;
            assertEquals(400 * 500, blank.data.length);

            byte[] finger = Fingers.whorl(400, 500);
            reader.setFinger(finger, 400, 500);
            assertTrue(api.detectFinger().data);
            MxImage image = api.getImage(1000).data;
            assertEquals(400, image.width);
            assertEquals(500, image.height);
            // The captured bytes equal the drawn whorl exactly, so pixels pass through unaltered.
            // The tag holds an Integer area score, here at least 30.
            assertArrayEquals(finger, image.data);
            assertTrue((Integer) image.tag >= 30);
        } finally {
            // Closing in finally releases the device even when an assertion fails, and the check
            // after the block confirms the closed state.
            api.closeDevice();
        }
        assertFalse(api.isDeviceOpened());
    }

    @Test
    public void withoutPermissionOpenAnswersPermissionError() {
        StubReader reader = StubReader.attach(context, 0x0401, 0x542B);
        // Revoking the permission on the shadow UsbManager makes openDevice return
        // ERR_USB_PERMISSION instead of a positive result.
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).revokePermission(reader.getDevice(), context.getPackageName());
        assertEquals(FPR300Api.ERR_USB_PERMISSION, FPR300ApiFactory.getInstance(context).openDevice());
    }
}
