/*
 * Checks LogUtils, AES128Utils and CRC16 as an app would call them, under Robolectric. There,
 * logcat goes to ShadowLog and files go to the app's external files directory. LogUtils keeps its
 * levels and context in static fields, so @After raises both levels to 99 to stop one test's
 * settings reaching the next. newest returns the only file with a suffix and fails if there are
 * none or several. This relies on each test starting with an empty directory, which the crash test
 * asserts.
 */
package com.mx.garvarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.utils.AES128Utils;
import com.mx.garvarel.utils.CRC16;
import com.mx.garvarel.utils.LogUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** LogUtils, AES128Utils and CRC16 as apps call them. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void quiet() {
        // 99 is above every Log priority, so nothing more is printed or written. setLogFileLevel
        // accepts a null context here.
        LogUtils.setLogLevel(99);
        LogUtils.setLogFileLevel(null, 99);
    }

    private File newest(String suffix) {
        File[] files = context.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void logLevelDecidesWhatReachesLogcat() {
        // At the level in force when the test starts, not even an error under Quiet is printed.
        // After setLogLevel(WARN), only calls at WARN or above reach logcat, with their format
        // arguments applied.
        LogUtils.e("Quiet", "hidden %d", 1);
        LogUtils.setLogLevel(Log.WARN);
        LogUtils.i("Tag", "hidden %d", 2);
        LogUtils.w("Tag", "shown %d", 3);
        assertTrue(ShadowLog.getLogsForTag("Quiet").isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("Tag").size());
        assertEquals("shown 3", ShadowLog.getLogsForTag("Tag").get(0).msg);
    }

    @Test
    public void fileLogAppendsFormattedLines() throws Exception {
        // From INFO up, each call appends one line: eight digits, a time, the priority letter, the
        // tag padded with spaces, then the message and a newline. The DEBUG line is left out. A
        // message without arguments is written as is, so a lone % does not break it.
        LogUtils.setLogFileLevel(context, Log.INFO);
        LogUtils.d("Reader", "skipped");
        LogUtils.i("Reader", "opened %s", "fd 3");
        LogUtils.e("Reader", "closed 100%");
        String log = new String(Files.readAllBytes(newest(".log").toPath()), StandardCharsets.UTF_8);
        assertFalse(log.contains("skipped"));
        assertTrue(log.matches("(?s)\\[\\d{8} [\\d:]+ I/Reader  \\]:opened fd 3\n\\[.* E/Reader  \\]:closed 100%\n"));
    }

    @Test
    public void crashFileOnlyAtPrintLevelMinusOne() throws Exception {
        // saveCrashToFile writes nothing until the print level is -1. The file then starts with
        // version name, version code and a Crash Info line, and it holds both the exception and
        // its cause.
        LogUtils.saveCrashToFile(new IllegalStateException("first"), context);
        assertEquals(0, context.getExternalFilesDir(null).list().length);
        LogUtils.setLogLevel(-1);
        LogUtils.saveCrashToFile(new IllegalStateException("broken", new RuntimeException("cause")), context);
        String crash = new String(Files.readAllBytes(newest(".crash").toPath()), StandardCharsets.UTF_8);
        assertTrue(crash.startsWith("Version Name : [2.0.155.220314.9f1a750]\nVersion Code : [2000155]\nCrash Info : \n"));
        assertTrue(crash.contains("IllegalStateException: broken"));
        assertTrue(crash.contains("RuntimeException: cause"));
    }

    @Test
    public void savedImageReadsBackAsABitmap() throws Exception {
        byte[] pixels = Fingers.whorl(30, 20);
        // saveMxImageToFile takes its context from the static LogUtils.context, so that must be
        // set first. The file name starts with the prefix, then _image_, then width and height
        // written together, here 3020.
        LogUtils.context = context;
        LogUtils.saveMxImageToFile(new MxImage(pixels, 30, 20), "unit");
        File bmp = newest(".bmp");
        assertTrue(bmp.getName().startsWith("unit_image_3020_"));
        BufferedImage image = ImageIO.read(bmp);
        assertEquals(30, image.getWidth());
        assertEquals(20, image.getHeight());
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 30; x++) {
                // Every sample on band 0 equals the unsigned pixel at the same x and y, so the
                // bitmap keeps both row order and grey values.
                assertEquals(pixels[y * 30 + x] & 0xFF, image.getRaster().getSample(x, y, 0));
            }
        }
    }

    @Test
    public void aesRoundTripsWithAndWithoutIv() throws Exception {
        byte[] data = "fingerprint image bytes".getBytes(StandardCharsets.UTF_8);
        String key = "0123456789abcdef";
        byte[] cbc = AES128Utils.encrypt("AES/CBC/PKCS5Padding", key, "fedcba9876543210", data);
        byte[] ecb = AES128Utils.encrypt("AES/ECB/PKCS5Padding", key, "", data);
        // The 23 data bytes pad to two 16-byte blocks, so CBC gives 32 bytes, and ECB with the
        // same key gives different bytes. An empty or null IV is accepted for ECB. A
        // five-character key throws InvalidKeyException.
        assertEquals(32, cbc.length);
        assertFalse(Arrays.equals(cbc, ecb));
        assertArrayEquals(data, AES128Utils.decrypt("AES/CBC/PKCS5Padding", key, "fedcba9876543210", cbc));
        assertArrayEquals(data, AES128Utils.decrypt("AES/ECB/PKCS5Padding", key, null, ecb));
        assertThrows(InvalidKeyException.class, () -> AES128Utils.encrypt("AES/ECB/PKCS5Padding", "short", "", data));
    }

    @Test
    public void crcIsTakenOverTheRange() {
        byte[] buffer = "xx123456789yy".getBytes(StandardCharsets.US_ASCII);
        // calcCCITT covers the 9 digits from offset 2 starting from 0 and gives 0x31C3, and a
        // length of 0 returns the initial value. calcCCITT2 with initial 0xFFFF gives 0x906E. crc2
        // gives the same on a copy that starts at the digits, so crc2 always begins at index 0.
        assertEquals(0x31C3, CRC16.calcCCITT(buffer, 2, 9, 0));
        assertEquals(0, CRC16.calcCCITT(buffer, 2, 0, 0));
        assertEquals(0x906E, CRC16.calcCCITT2(buffer, 2, 9, 0xFFFF));
        assertEquals(0x906E, CRC16.crc2(Arrays.copyOfRange(buffer, 2, 13), 9, 0xFFFF));
    }
}
