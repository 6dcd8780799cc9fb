/*
 * Drives SM62ProtocolImpl over a SerialPortProxy whose path is a pseudo-terminal served by
 * StubSensor. @Before starts the sensor with three info strings and opens its path at 115200 baud.
 * @After closes the port before the sensor. The tests cover the baud change, device info,
 * behaviour after close, paths that are not ports, and a detect, capture, feature and raw image
 * sequence.
 */
package com.mx.garvarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mx.garvarel.alg.MxFingerAlgJHDY;
import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.driver.uart.SerialPortProxy;
import com.mx.garvarel.protocol.uart.SM62Protocol;
import com.mx.garvarel.protocol.uart.SM62ProtocolImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.serial.StubSensor;

/** SM62ProtocolImpl through SerialPortProxy, on a pty pair to the stand-in sensor. */
@RunWith(RobolectricTestRunner.class)
public class Sm62Test {

    private StubSensor sensor;
    private final SerialPortProxy port = new SerialPortProxy();
    private final SM62Protocol protocol = new SM62ProtocolImpl(port);

    @Before
    public void open() throws Exception {
        sensor = StubSensor.start().setInfo("SM62V1.0", "HW 2.00A", "SN000042");
        assertEquals(0, port.open(sensor.getPath(), 115200, 128));
        assertTrue(port.isOpened());
    }

    @After
    public void close() {
        port.close();
        sensor.close();
    }

    @Test
    public void openCloseAndBaudRate() throws Exception {
        port.updateBaudrate(57600);
        // Device info joins the three strings with two spaces between each, and it still answers
        // after the rate changes to 57600.
        assertEquals("SM62V1.0  HW 2.00A  SN000042", protocol.getDeviceInfo().data);
        port.close();
        assertFalse(port.isOpened());
        // Once the port is closed, protocol calls answer ERR_CLOSE.
        assertEquals(SM62Protocol.ERR_CLOSE, protocol.detectFinger().code);
        File notAPort = File.createTempFile("sm62", ".txt");
        // open returns -1 both for a regular file and for a path that does not exist.
        assertEquals(-1, new SerialPortProxy().open(notAPort.getPath(), 115200, 128));
        assertEquals(-1, new SerialPortProxy().open("/dev/no-such-port", 115200, 128));
    }

    @Test
    public void detectCaptureAndUpload() throws Exception {
        assertFalse(protocol.detectFinger().data);
        // Without a finger, readImage answers code 2.
        assertEquals(2, protocol.readImage().code);
        byte[] finger = Fingers.whorl(320, 240);
        sensor.setFinger(finger, 320, 240);
        assertTrue(protocol.detectFinger().data);
        assertTrue(protocol.readImage().data);
        assertTrue(protocol.readFeature().data);
        byte[] feature = protocol.uploadFeature().data;
        assertEquals(256, feature.length);
        MxFingerAlgJHDY alg = new MxFingerAlgJHDY();
        // The reader's feature is 256 bytes. convertFeature256To520 widens it to the 520-byte
        // form, which matches a feature extracted on the host from the same whorl.
        assertEquals(0, alg.match(alg.convertFeature256To520(feature), alg.extractFeature(finger, 320, 240), 3));

        // Three 0x55 bytes reach the line ahead of the image request. getImageOriginal still
        // returns all 320x240 pixels exactly, so stray bytes before a reply do not corrupt it.
        sensor.sendNoise((byte) 0x55, (byte) 0x55, (byte) 0x55);
        MxImage image = protocol.getImageOriginal(3000).data;
        assertEquals(320, image.width);
        assertEquals(240, image.height);
        assertArrayEquals(finger, image.data);
        // cancelOperation succeeds, and the finger is still detected afterwards.
        assertTrue(protocol.cancelOperation().data);
        assertTrue(protocol.detectFinger().data);
    }
}
