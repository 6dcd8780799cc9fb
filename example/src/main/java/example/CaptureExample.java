/*
 * Runs a one-test JUnit class from main so that Robolectric can supply an Android context. main
 * stores the PGM path in a system property, and the test reads it back. The test attaches a stub
 * reader showing that image, gets the MSC finger API, prints info and serial, and captures once
 * with a timeout of 3000. The image is saved through LogUtils, then the first BMP in the external
 * files directory is copied to the working directory. The process exits 0 only when the test
 * passes, 1 when it fails and 2 on a wrong argument count.
 */
package example;

import android.content.Context;

import com.mx.garvarel.api.msc.MxMscBigFingerApi;
import com.mx.garvarel.api.msc.MxMscFingerApiFactory;
import com.mx.garvarel.common.MxImage;
import com.mx.garvarel.common.Result;
import com.mx.garvarel.utils.LogUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.usb.StubReader;

/**
 * Captures one finger image from a mass-storage reader and saves it as a BMP. Robolectric hosts
 * it, and the stand-in reader shows the binary PGM given on the command line.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: CaptureExample finger.pgm");
            System.exit(2);
        }
        // JUnit builds the test class itself without arguments, so the system property is the way
        // the path reaches it.
        System.setProperty("example.image", new File(args[0]).getAbsolutePath());
        // The result of each failure is printed as a stack trace before main exits with 1.
        org.junit.runner.Result result = new JUnitCore().run(CaptureExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void capture() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        attachReader(context, new File(System.getProperty("example.image")));

        MxMscBigFingerApi api = new MxMscFingerApiFactory(context).getApi();
        System.out.println("Device info:   " + api.getDeviceInfo().data);
        System.out.println("Serial number: " + api.getDeviceSerialNumber().data);
        Result<MxImage> result = api.getFingerImageBig(3000);
        if (!result.isSuccess()) {
            System.out.println("Capture failed, code " + result.code);
            return;
        }
        MxImage image = result.data;
        System.out.println("Image:         " + image.width + "x" + image.height);
        // saveMxImageToFile reads the static context, so it is set just before the call.
        LogUtils.context = context;
        LogUtils.saveMxImageToFile(image, "example");
        System.out.println("Saved:         " + keep(context.getExternalFilesDir(null)));
    }

    /** The host's part: a reader on the USB bus, showing the image. */
    private static void attachReader(Context context, File pgm) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(pgm))) {
            String[] header = new String[4];
            // The first four tokens are magic, width, height and maxval. Only P5 with maxval 255
            // is accepted, so each pixel is exactly one byte.
            for (int i = 0; i < 4; i++) header[i] = pgmToken(in);
            if (!"P5".equals(header[0]) || !"255".equals(header[3])) {
                throw new IOException(pgm + " is no 8-bit binary PGM");
            }
            int width = Integer.parseInt(header[1]), height = Integer.parseInt(header[2]);
            byte[] pixels = new byte[width * height];
            // readFully throws EOFException if fewer than width*height bytes follow; any bytes
            // past that are ignored.
            in.readFully(pixels);
            // 0x0401:0x542B is the pair MscReaderTest uses for the mass-storage reader.
            StubReader.attach(context, 0x0401, 0x542B).setFinger(pixels, width, height);
        }
    }

    /**
     * Reads one token, skipping leading whitespace and # comments up to the end of the line. The
     * single whitespace byte after a token is consumed, which after maxval leaves the stream at
     * the first pixel. At end of file it returns what it has, possibly an empty string.
     */
    private static String pgmToken(DataInputStream in) throws IOException {
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '#') {
                while (c != '\n' && c != -1) c = in.read();
            } else if (!Character.isWhitespace(c)) {
                token.write(c);
            } else if (token.size() > 0) {
                break;
            }
        }
        return token.toString();
    }

    /** The host's files end with it: the BMP is copied to the working directory. */
    private static String keep(File dir) throws IOException {
        // listFiles returns null when dir cannot be listed, and that case is reported like an
        // empty directory.
        File[] saved = dir.listFiles((d, name) -> name.endsWith(".bmp"));
        if (saved == null || saved.length == 0) throw new IOException("no image saved in " + dir);
        // The copy keeps the saved file's name and replaces any file of that name in the working
        // directory.
        File copy = new File(saved[0].getName()).getAbsoluteFile();
        Files.copy(saved[0].toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy.getPath();
    }
}
