/*
 * Tests SM92MApi from SM92MApiFactory on three USB id pairs. It covers the capture checks,
 * timeouts, the preview callback, AES encryption and image compression. The api field is built
 * once per test instance, while each test attaches its reader through open, which writes the
 * product id into info and serial. @After closes the device and ignores the result. Tests that
 * close and detach readers themselves leave it closed, so that final close answers ERR_CLOSE.
 */
package com.mx.garvarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.mx.garvarel.alg.MxFingerAlg;
import com.mx.garvarel.alg.MxFingerAlgFactory;
import com.mx.garvarel.alg.MxFingerAlgFactory.AlgType;
import com.mx.garvarel.api.sm92.AESConfig;
import com.mx.garvarel.api.sm92.CaptureConfig;
import com.mx.garvarel.api.sm92.SM92MApi;
import com.mx.garvarel.api.sm92.SM92MApiFactory;
import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.utils.AES128Utils;
import com.mx.garvarel.utils.MxImageCompressUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import stubs.usb.StubReader;

/** SM92MApiFactory on the mass-storage and the two VirtualCom readers. */
@RunWith(RobolectricTestRunner.class)
public class Sm92mTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SM92MApi api = SM92MApiFactory.getInstance(context);
    private StubReader reader;

    private void open(int vid, int pid) {
        reader = StubReader.attach(context, vid, pid).setDeviceInfo("SM92M " + pid).setSerialNumber("SN" + pid);
        assertTrue(api.openDevice() > 0);
    }

    @After
    public void close() {
        api.closeDevice();
    }

    /**
     * normal disables the latent and quality checks, so only the area score and whatever a test
     * adds decide a capture.
     */
    private static CaptureConfig normal() {
        return CaptureConfig.newInstance().setLatentLevel(0).setQualityLevel(0);
    }

    @Test
    public void opensEachKindAndAnswersErrCloseAfterCloseOrAFailedOpen() {
        int[][] ids = {{0x0401, 0x542B}, {0x0416, 0x5011}, {0x0416, 0xDC00}};
        for (int[] id : ids) {
            open(id[0], id[1]);
            assertEquals("SM92M " + id[1], api.getDeviceInfo().data);
            assertEquals("SN" + id[1], api.getDeviceSerialNumber().data);
            assertEquals(0, api.closeDevice());
            // After a clean close, requests answer ERR_CLOSE, and a second close answers ERR_CLOSE
            // rather than 0.
            assertEquals(SM92MApi.ERR_CLOSE, api.getDeviceInfo().code);
            assertEquals(SM92MApi.ERR_CLOSE, api.getImage().code);
            assertEquals(SM92MApi.ERR_CLOSE, api.closeDevice());
            reader.detach();
        }
        reader = StubReader.attach(context, 0x0401, 0x542B);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usbManager).revokePermission(reader.getDevice(), context.getPackageName());
        // The failed open leaves the API closed, so getImage answers ERR_CLOSE rather than a USB
        // error.
        assertEquals(SM92MApi.ERR_USB_PERMISSION, api.openDevice());
        assertEquals(SM92MApi.ERR_CLOSE, api.getImage().code);
    }

    @Test
    public void defaultCaptureChecksAreaQualityAndResidueThenRecaptures() {
        open(0x0401, 0x542B);
        reader.setFinger(Fingers.whorl(256, 360), 256, 360);
        MxImage image = api.getImage().data;
        assertEquals(256, image.width);
        assertEquals(360, image.height);
        // The default config puts an Integer area score of at least DEFAULT_AREA_SCORE in the tag.
        // The reader is left with auto exposure 1 and lamp 0.
        assertTrue((Integer) image.tag >= CaptureConfig.DEFAULT_AREA_SCORE);
        assertEquals(1, reader.getAutoExposure());
        assertEquals(0, reader.getLamp());

        reader.setFinger(Fingers.faint(256, 360), 256, 360);
        // The faint print, with amplitude 16, fails the default config with ERR_QUALITY_LEVEL.
        // With quality disabled, the latent check rejects it. When both checks fail, the quality
        // error is the one reported.
        assertEquals(SM92MApi.ERR_QUALITY_LEVEL, api.getImage().code);
        assertEquals(SM92MApi.ERR_LATENT_REJECT, api.getImage(CaptureConfig.newInstance().setQualityLevel(0)).code);
        reader.setFinger(Fingers.fake(256, 360), 256, 360);
        // The fake print, with clipped black and white ridges, is refused at LFD level 3. The
        // normal whorl passes LFD 3 together with latent level 3.
        assertEquals(SM92MApi.ERR_LFD_REJECT, api.getImage(normal().setLfdLevel(3)).code);
        reader.setFinger(Fingers.whorl(256, 360), 256, 360);
        assertTrue(api.getImage(normal().setLfdLevel(3).setLatentLevel(3)).isSuccess());

        // The preview callback runs before the capture ends, and removing the finger inside it
        // turns the result into ERR_FINGER_LEAVE.
        CaptureConfig leaving = CaptureConfig.newInstance().setPreviewCallBack((a, cfg, frame) -> reader.removeFinger());
        assertEquals(SM92MApi.ERR_FINGER_LEAVE, api.getImage(leaving).code);
    }

    @Test
    public void timeoutsAndThePreview() {
        open(0x0401, 0x542B);
        List<MxImage> frames = new ArrayList<>();
        CaptureConfig config = normal().setPreviewCallBack((a, cfg, frame) -> frames.add(frame));
        // TIMEOUT_TRY_ONCE shows exactly one frame to the preview and then answers ERR_TIMEOUT. A
        // timeout of 300 keeps polling and shows more than two frames before giving up.
        assertEquals(SM92MApi.ERR_TIMEOUT, api.getImage(config.setTimeout(CaptureConfig.TIMEOUT_TRY_ONCE)).code);
        assertEquals(1, frames.size());
        assertEquals(SM92MApi.ERR_TIMEOUT, api.getImage(config.setTimeout(300)).code);
        assertTrue(frames.size() > 2);
        // With no finger, TIMEOUT_ORIGINAL_IMAGE succeeds, and so does a timeout of 0 once the
        // area score is 0. The config object accumulates settings. Raising the area score to 45
        // with latent level 3 makes TIMEOUT_ORIGINAL_IMAGE answer ERR_TIMEOUT, so that mode does
        // not skip those checks.
        assertTrue(api.getImage(config.setTimeout(CaptureConfig.TIMEOUT_ORIGINAL_IMAGE)).isSuccess());
        assertTrue(api.getImage(config.setTimeout(0).setAreaScore(0)).isSuccess());
        assertEquals(SM92MApi.ERR_TIMEOUT, api.getImage(config.setAreaScore(45).setLatentLevel(3)
                .setTimeout(CaptureConfig.TIMEOUT_ORIGINAL_IMAGE)).code);

        frames.clear();
        byte[] whorl = Fingers.whorl(256, 360);
        // With TIMEOUT_FOREVER the capture keeps polling. The callback sets the finger when the
        // fifth frame arrives, and the sixth frame is the full 256x360 image that succeeds.
        CaptureConfig forever = normal().setTimeout(CaptureConfig.TIMEOUT_FOREVER).setPreviewCallBack((a, cfg, frame) -> {
            if (frames.add(frame) && frames.size() == 5) reader.setFinger(whorl, 256, 360);
        });
        assertTrue(api.getImage(forever).isSuccess());
        assertEquals(6, frames.size());
        assertEquals(256 * 360, frames.get(5).data.length);
    }

    @Test
    public void encryptedOnTheHostOrByTheReader() throws Exception {
        open(0x0401, 0x542B);
        reader.setFinger(Fingers.whorl(256, 360), 256, 360);
        // This plain capture is the reference that every encrypted capture must decrypt back to.
        byte[] plain = api.getImage(normal()).data.data;
        AESConfig ecb = new AESConfig("0123456789abcdef", "", "ECB", "PKCS5Padding");
        AESConfig cbc = new AESConfig("fedcba9876543210", "0011223344556677", "CBC", "PKCS5Padding");
        // AES_HOST and AES_DEVICE are each tried with ECB without an IV and with CBC with one.
        // Both results decrypt with the transformation built from the config's mode and padding.
        // The first preview frame already holds the encrypted bytes.
        for (int status : new int[]{CaptureConfig.AES_HOST, CaptureConfig.AES_DEVICE}) {
            for (AESConfig aes : Arrays.asList(ecb, cbc)) {
                List<MxImage> frames = new ArrayList<>();
                Result<MxImage> result = api.getImage(normal().setAESStatus(status).setAESConfig(aes)
                        .setPreviewCallBack((a, cfg, frame) -> frames.add(frame)));
                String transformation = "AES/" + aes.getMode() + "/" + aes.getPadding();
                assertArrayEquals(plain, AES128Utils.decrypt(transformation, aes.getKey(), aes.getIv(), result.data.data));
                assertArrayEquals(result.data.data, frames.get(0).data);
            }
        }
    }

    @Test
    public void virtualComImages() {
        // Each row holds a product id under vendor 0x0416, followed by the width and height that
        // reader returns.
        int[][] readers = {{0x5011, 300, 400}, {0xDC00, 208, 288}};
        for (int[] kind : readers) {
            open(0x0416, kind[0]);
            byte[] finger = Fingers.whorl(kind[1], kind[2]);
            reader.setFinger(finger, kind[1], kind[2]);
            for (MxImage image : Arrays.asList(api.getImage().data,
                    api.getImage(CaptureConfig.newInstance().setTimeout(CaptureConfig.TIMEOUT_ORIGINAL_IMAGE)).data)) {
                assertEquals(kind[1], image.width);
                assertEquals(kind[2], image.height);
                // Only the first width*height bytes are compared, so returned data longer than the
                // image still passes.
                assertArrayEquals(finger, Arrays.copyOf(image.data, finger.length));
            }
            api.closeDevice();
            reader.detach();
        }
    }

    @Test
    public void compressionRoundTripsANoisyPrint() {
        byte[] image = Fingers.whorl(256, 360);
        Random random = new Random(7);
        for (int i = 0; i < image.length; i++) {
            // The Random seeded with 7 adds repeatable noise of -14..+14 per pixel, clamped to
            // 0..255. The round trip is then judged by feature matching rather than by bytes.
            image[i] = (byte) Math.max(0, Math.min(255, (image[i] & 0xFF) + random.nextInt(29) - 14));
        }
        byte[] compressed = MxImageCompressUtils.compress(image, 256, 360, 500, 0);
        int[] width = new int[1], height = new int[1], resolution = new int[1];
        // The width, height and resolution 500 given to compress come back through the one-element
        // arrays.
        byte[] restored = MxImageCompressUtils.unCompress(compressed, width, height, resolution);
        assertEquals(256, width[0]);
        assertEquals(360, height[0]);
        assertEquals(500, resolution[0]);
        MxFingerAlg alg = MxFingerAlgFactory.get(AlgType.ID);
        byte[] feature = alg.extractFeature(restored, 256, 360);
        assertEquals(0, alg.match(alg.extractFeature(image, 256, 360), feature, 3));
        // The slanted print must not match the restored one, so a 0 from match means something.
        // Seven arbitrary bytes make unCompress return null instead of throwing.
        assertNotEquals(0, alg.match(alg.extractFeature(Fingers.slanted(256, 360), 256, 360), feature, 3));
        assertNull(MxImageCompressUtils.unCompress(new byte[]{1, 2, 3, 4, 5, 6, 7}, width, height, resolution));
    }
}
