/*
 * Robolectric tests that attach a StubReader with one vendor and product id and drive
 * MxMscBigFingerApi, or the protocol behind it, through every factory that builds one. Each test
 * sets up the stub's finger and device info before a call. It also makes the stub fail in chosen
 * ways: a dropped transfer, a forced status reply, or detachment.
 */
package com.mx.garvarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import java.util.Arrays;

import com.mx.garvarel.alg.MxFingerAlgID;
import com.mx.garvarel.alg.MxFingerAlgIDX;
import com.mx.garvarel.api.MxApiFactory;
import com.mx.garvarel.api.msc.Bp990FingerApiFactory;
import com.mx.garvarel.api.msc.MxMscBigFingerApi;
import com.mx.garvarel.api.msc.MxMscFingerApiFactory;
import com.mx.garvarel.api.msc.mr990.MR990FingerApiFactory;
import com.mx.garvarel.api.n5.MxMscBigFingerApiFactoryN5;
import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.protocol.msc.MxMscProtocol;
import com.mx.garvarel.protocol.msc.MxMscProtocolImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.usb.StubReader;

/** MxMscBigFingerApi from each of its factories, over the mass-storage reader. */
@RunWith(RobolectricTestRunner.class)
public class BigFingerApiTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a fresh instance for each test, so every test starts with its own newly attached
     * stub.
     */
    private final StubReader reader = StubReader.attach(context, 0x0401, 0x542B)
            .setDeviceInfo("BIG V1.06").setSerialNumber("SN-BIG");

    @Test
    public void everyFactoryRunsTheWholeApi() {
        exercise(new MxMscFingerApiFactory(context).getApi());
        for (MxApiFactory<MxMscBigFingerApi> factory : Arrays.asList(new Bp990FingerApiFactory(context),
                new MR990FingerApiFactory(context), new MxMscBigFingerApiFactoryN5(context))) {
            // Repeated getters are compared by reference.
            assertSame(factory.getProtocol(), factory.getProtocol());
            assertSame(factory.getDriver(), factory.getDriver());
            assertSame(factory.getAlg(), factory.getAlg());
            // The previous run leaves the slanted finger in place, so it is lifted before the
            // no-finger checks.
            reader.removeFinger();
            exercise(factory.getApi());
        }
    }

    private void exercise(MxMscBigFingerApi api) {
        assertTrue(api.lamp(0, 1).data);
        assertEquals(1, reader.getLamp());
        assertTrue(api.reset().data);
        assertTrue(api.status().data);
        assertEquals("BIG V1.06", api.getDeviceInfo().data);
        assertEquals("SN-BIG", api.getDeviceSerialNumber().data);
        // With no finger, both getFingerImageBig(30) and the no-argument form report
        // CODE_NO_FINGER instead of an image.
        assertEquals(MxMscBigFingerApi.CODE_NO_FINGER, api.getFingerImageBig(30).code);
        assertEquals(MxMscBigFingerApi.CODE_NO_FINGER, api.getFingerImageBig().code);

        byte[] whorl = Fingers.whorl(256, 360);
        reader.setFinger(whorl, 256, 360);
        MxImage big = api.getFingerImageBig(1000).data;
        // The big capture returns the stub's pixels unchanged.
        assertArrayEquals(whorl, big.data);
        assertTrue(api.readFingerImage().data);
        MxImage small = api.uploadFingerImage152().data;
        assertEquals(152 * 200, small.data.length);
        assertEquals(200, small.height);

        // Slots 0 and 1 both take features of the whorl capture, after which matchBig succeeds.
        assertTrue(api.readFingerFeatureBig(0).data);
        assertTrue(api.readFingerFeatureBig(1).data);
        assertTrue(api.matchBig().data);
        byte[] feature = api.uploadFingerFeatureBig(0).data;
        assertEquals(512, feature.length);
        // Flash slot 5 takes the same capture, and its upload equals RAM slot 0's 512 bytes
        // exactly.
        assertTrue(api.readFingerFeatureBig(5, MxMscBigFingerApi.FLASH).data);
        assertArrayEquals(feature, api.uploadFingerFeatureBig(5, MxMscBigFingerApi.FLASH).data);
        assertTrue(api.match(0, MxMscBigFingerApi.RAM, 5, MxMscBigFingerApi.FLASH).data);

        reader.setFinger(Fingers.slanted(256, 360), 256, 360);
        // After the switch to the slanted finger, RAM slot 2 holds a different feature, which no
        // longer matches RAM slot 0.
        byte[] other = api.getFingerFeatureBig(2).data;
        assertFalse(api.match(0, MxMscBigFingerApi.RAM, 2, MxMscBigFingerApi.RAM).data);
        // The slanted feature is stored twice, in flash slot 9 and RAM slot 1, and the two then
        // match.
        assertTrue(api.downloadFingerTemplate(9, other).data);
        assertTrue(api.downloadTemplate(1, MxMscBigFingerApi.RAM, other).data);
        assertTrue(api.match(1, MxMscBigFingerApi.RAM, 9, MxMscBigFingerApi.FLASH).data);
        // Every search finds flash slot 9, the only flash entry that matches the slanted finger,
        // since slot 5 holds the whorl.
        assertEquals(9, (int) api.searchFlashTemplate(2).data);
        assertEquals(9, (int) api.findFingerTemplate(0, 1000).data);
        assertArrayEquals(new byte[]{9}, api.searchTemplate(0).data);
        assertArrayEquals(new byte[]{9}, api.zzSearchTemplate().data);
        // Flash holds slots 5 and 9, so the second value is 2, while the first stays 128.
        assertArrayEquals(new int[]{128, 2}, api.getFlashSize().data);
        assertTrue(api.deleteMb(9).data);
        // deleteMb has already removed slot 9, so deleting it again fails and the search returns
        // -1.
        assertFalse(api.deleteFlashTemplate(9).data);
        assertEquals(-1, (int) api.searchFlashTemplate(2).data);
        // clearMb empties flash, slot 5 included, which brings the count to 0.
        assertTrue(api.clearMb().data);
        assertArrayEquals(new int[]{128, 0}, api.getFlashSize().data);
    }

    @Test
    public void deviceFeaturesMatchOnTheHostAlgorithm() {
        Bp990FingerApiFactory factory = new Bp990FingerApiFactory(context);
        reader.setFinger(Fingers.whorl(256, 360), 256, 360);
        byte[] onDevice = factory.getApi().getFingerFeatureBig(0).data;
        MxFingerAlgID alg = factory.getAlg();
        // A feature made on the reader matches, with 0, one that the host ID algorithm extracts
        // from the same image.
        assertEquals(0, alg.match(onDevice, alg.extractFeature(Fingers.whorl(256, 360), 256, 360), 3));
        assertTrue(new MxMscBigFingerApiFactoryN5(context).getAlg() instanceof MxFingerAlgIDX);
    }

    @Test
    public void bp990AndMr990ResendOnceOnAnOpenDriver() {
        for (MxApiFactory<MxMscBigFingerApi> factory : Arrays.asList(new Bp990FingerApiFactory(context), new MR990FingerApiFactory(context))) {
            // The driver is opened first, so the lost transfer happens on a live connection; the
            // descriptor is positive.
            assertTrue(factory.getDriver().open(0) > 0);
            // One transfer is dropped, yet getDeviceInfo still gets its answer and the driver
            // stays open.
            reader.dropNextTransfer();
            assertEquals("BIG V1.06", factory.getApi().getDeviceInfo().data);
            assertTrue(factory.getDriver().isOpen());
            // Closed before the next factory opens the same reader.
            factory.getDriver().close(0);
        }
    }

    @Test
    public void bp990AndMr990PowerCycleWhenOpenFails() {
        reader.detach();
        for (MxApiFactory<MxMscBigFingerApi> factory : Arrays.asList(new Bp990FingerApiFactory(context), new MR990FingerApiFactory(context))) {
            // With the reader detached, open returns -100 only after at least 2500 ms of uptime,
            // and status hands back that same code as its Result code.
            long before = SystemClock.uptimeMillis();
            assertEquals(-100, factory.getDriver().open(0));
            assertTrue(SystemClock.uptimeMillis() - before >= 2500);
            assertEquals(-100, factory.getApi().status().code);
        }
    }

    @Test
    public void protocolCallsThroughGetProtocol() {
        MxMscProtocolImpl protocol = (MxMscProtocolImpl) new Bp990FingerApiFactory(context).getProtocol();
        assertTrue(protocol.setDeviceSerialNumber("SN-NEW").data);
        assertEquals("SN-NEW", protocol.getDeviceSerialNumber().data);
        assertTrue(protocol.checkDeviceInfo("BIG V1.06").data);
        assertFalse(protocol.checkDeviceInfo("OTHER").data);
        // Leading NUL bytes in the reported info are stripped.
        reader.setDeviceInfo("\0\0BIG V1.07");
        assertEquals("BIG V1.07", protocol.getDeviceInfo().data);
        // The stub's next reply carries this status word: 0x3010 comes back as CODE_NO_FINGER and
        // 0x3011 as CODE_FAIL.
        reader.answerNextWith(0x3010);
        assertEquals(MxMscProtocol.CODE_NO_FINGER, protocol.captureFingerMid().code);
        reader.answerNextWith(0x3011);
        assertEquals(MxMscProtocol.CODE_FAIL, protocol.getTemplateInfo().code);
        // The first pair, 440 by 348, is the size captureFingerMid returns below; the second pair,
        // 1280 by 600, is the size of captureFingerMidOriginal.
        assertArrayEquals(new int[]{440, 348, 1280, 600, 256, 360, 256, 360}, protocol.getImageSize().data);
        assertArrayEquals(new int[]{256, 360, 248, 348, 0}, protocol.getImageDPI().data);
        assertTrue(protocol.switchToHid().data);

        reader.setFinger(Fingers.whorl(256, 360), 256, 360);
        assertTrue(protocol.readFingerImage().data);
        MxFingerAlgID alg = new MxFingerAlgID();
        // A feature uploaded from slot 1 matches the whorl on the host but not the slanted image.
        assertTrue(protocol.readFingerFeature(1).data);
        byte[] feature = protocol.uploadFingerFeature(1).data;
        assertEquals(512, feature.length);
        assertEquals(0, alg.match(feature, alg.extractFeature(Fingers.whorl(256, 360), 256, 360), 3));
        assertNotEquals(0, alg.match(feature, alg.extractFeature(Fingers.slanted(256, 360), 256, 360), 3));
        // Three feature reads, with the second argument running 0 to 2, precede the merge, and the
        // merged template matches the whorl.
        for (int i = 0; i < 3; i++) assertTrue(protocol.readFingerFeatureBig(0, i).data);
        assertTrue(protocol.mergeFingerTemplate().data);
        byte[] template = protocol.uploadFingerTemplate().data;
        assertEquals(0, alg.match(template, alg.extractFeature(Fingers.whorl(256, 360), 256, 360), 3));

        MxImage mid = protocol.captureFingerMid().data;
        assertEquals(440 * 348, mid.data.length);
        MxImage original = protocol.captureFingerMidOriginal().data;
        assertEquals(1280, original.width);
        assertEquals(600, original.height);
        // The centre pixel at row 300, column 640 is not 0xFF, which as a signed byte reads -1.
        assertNotEquals(-1, original.data[1280 * 300 + 640]);
    }
}
