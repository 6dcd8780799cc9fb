/*
 * Tests the MxMscApi from MxMscApiFactory against a StubReader given device info and a serial
 * number. @Before attaches the reader and opens the device, and @After expects closeDevice to
 * return 0. Each test body therefore works on an open device and must leave it closable. Finger
 * detection and capture follow whatever image the stub holds at the moment of the call.
 */
package com.mx.garvarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mx.garvarel.api.base.MxMscApi;
import com.mx.garvarel.api.base.MxMscApiFactory;
import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.usb.StubReader;

/** MxMscApiFactory over the mass-storage reader 0x0401:0x542B. */
@RunWith(RobolectricTestRunner.class)
public class MscReaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubReader reader;
    private MxMscApi api;

    @Before
    public void attach() {
        reader = StubReader.attach(context, 0x0401, 0x542B).setDeviceInfo("SM-MSC V2").setSerialNumber("SN42");
        api = MxMscApiFactory.getInstance(context);
        assertTrue(api.openDevice() > 0);
    }

    @After
    public void close() {
        assertEquals(0, api.closeDevice());
    }

    @Test
    public void infoSerialAndFingerDetection() {
        assertEquals("SM-MSC V2", api.getDeviceInfo().data);
        assertEquals("SN42", api.getDeviceSerialNumber().data);
        assertFalse(api.detectFinger().data);
        reader.setFinger(Fingers.whorl(256, 360), 256, 360);
        assertTrue(api.detectFinger().data);
    }

    @Test
    public void getImageReturnsTheFingerOrTimesOut() {
        byte[] finger = Fingers.whorl(256, 360);
        // Before any finger is set, a wait of 50 ends with code -1.
        assertEquals(-1, api.getImage(50).code);
        reader.setFinger(finger, 256, 360);
        // Once the finger is present, the no-argument getImage returns it as 256x360, byte for
        // byte as drawn. The later getImage(1000) returns the same bytes, so the first read does
        // not consume the image.
        MxImage image = api.getImage().data;
        assertEquals(256, image.width);
        assertEquals(360, image.height);
        assertArrayEquals(finger, image.data);
        assertArrayEquals(finger, api.getImage(1000).data.data);
    }
}
