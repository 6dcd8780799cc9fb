/*
 * Tests Sm205Api through Sm205ApiFactory. The first test runs init and status on three USB id
 * pairs in turn; the second captures an image and a feature and matches them with the factory's
 * algorithm. Capture is two steps here: readFingerImage takes the image on the reader, and the
 * upload calls fetch the image or feature afterwards. Once the loop has detached every reader,
 * init on a new factory answers -100.
 */
package com.mx.garvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mx.garvarel.alg.MxFingerAlg;
import com.mx.garvarel.api.sm205.Sm205Api;
import com.mx.garvarel.api.sm205.Sm205ApiFactory;
import com.mx.garvarel.common.MxImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.usb.StubReader;

/** Sm205ApiFactory: Sm205ProtocolImpl over the reader, with the JHDY algorithm. */
@RunWith(RobolectricTestRunner.class)
public class Sm205Test {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void initAndStatusOnEachIdPair() {
        int[][] ids = {{0x0401, 0x542B}, {0x0401, 0x543B}, {0x2009, 0x7638}};
        for (int[] id : ids) {
            StubReader reader = StubReader.attach(context, id[0], id[1]);
            Sm205Api api = Sm205ApiFactory.get(context);
            assertTrue(api.init().data);
            assertTrue(api.status().data);
            // Detaching before the next attach means each id pair is tested with only its own
            // reader present.
            reader.detach();
        }
        assertEquals(-100, new Sm205ApiFactory(context).getApi().init().code);
    }

    @Test
    public void capturesImageAndFeatureAndBuzzes() {
        StubReader reader = StubReader.attach(context, 0x0401, 0x542B);
        Sm205ApiFactory factory = new Sm205ApiFactory(context);
        Sm205Api api = factory.getApi();
        assertFalse(api.detectFinger().data);
        assertFalse(api.readFingerImage().data);

        byte[] finger = Fingers.whorl(256, 288);
        reader.setFinger(finger, 256, 288);
        assertTrue(api.detectFinger().data);
        assertTrue(api.readFingerImage().data);
        MxImage image = api.uploadFingerImage().data;
        // The upload is 152x200 although 256x288 was drawn, so the reader returns a smaller frame.
        // Its first byte is 0xFF, the white of the corner outside the ellipse.
        assertEquals(152, image.width);
        assertEquals(200, image.height);
        assertEquals(152 * 200, image.data.length);
        assertEquals((byte) 0xFF, image.data[0]);

        byte[] feature = api.uploadFingerFeature().data;
        assertEquals(520, feature.length);
        MxFingerAlg alg = factory.getAlg();
        // A result of 0 counts as a match. At level 3, the 520-byte feature from the reader
        // matches features extracted both from the drawn whorl and from the 152x200 upload.
        assertEquals(0, alg.match(feature, alg.extractFeature(finger, 256, 288), 3));
        assertEquals(0, alg.match(feature, alg.extractFeature(image.data, 152, 200), 3));
        assertTrue(api.buzzing().data);
    }
}
