/*
 * Stand-in for the SM62 serial fingerprint sensor these machines lack. Debian's socat makes a pty
 * pair; the host opens one end (getPath), and this sensor answers on the other the frames that
 * SM62ProtocolImpl sends: 0xC0-delimited, 0xDB-escaped, type, address, length, content, sum. Data
 * goes in 128-byte packets (type 0x02, the last 0x08). Its image and finger presence are set by
 * its caller, who may also send line noise; its feature is computed from the image.
 */
package stubs.serial;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.usb.StubReader;

/**
 * A daemon thread reads the sensor end of the pty, gathers the bytes between 0xC0 marks, unescapes
 * them and hands each frame to answer. answer checks the length and the 16-bit sum and replies
 * through send, with code 1 for a bad frame or an unknown command byte, and no reply at all to
 * 0x30. Command 0x01 snapshots the image set by setFinger into captured. Command 0x02 computes the
 * feature from that snapshot, so a feature needs a capture before it. Commands 0x08 and 0x0A send
 * the feature or the image in packets. Codes 2 and 6 report no finger and no feature.
 */
public class StubSensor implements Closeable {

    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final int PACKET = 128;

    private final Process socat;
    private final File host;
    private final FileOutputStream out;
    private volatile byte[] image;
    private volatile boolean finger;
    private byte[] captured;
    private byte[] feature;
    private String[] info = {"SM62V1.0", "HW 2.00A", "SN000001"};

    private StubSensor(Process socat, File sensor, File host) throws IOException {
        this.socat = socat;
        this.host = host;
        FileInputStream in = new FileInputStream(sensor);
        this.out = new FileOutputStream(sensor);
        Thread thread = new Thread(() -> serve(in), "SM62 sensor");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts socat and the sensor; the host's end of the pty pair is at getPath(). */
    public static StubSensor start() throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("sm62").toFile();
        File sensor = new File(dir, "sensor"), host = new File(dir, "host");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + sensor, "pty,raw,echo=0,link=" + host)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !(sensor.exists() && host.exists()); i++) Thread.sleep(50);
        if (!host.exists()) {
            socat.destroy();
            throw new IOException("socat made no pty pair");
        }
        return new StubSensor(socat, sensor, host);
    }

    public String getPath() {
        return host.getPath();
    }

    public StubSensor setFinger(byte[] image, int width, int height) {
        this.image = StubReader.resample(image, width, height, WIDTH, HEIGHT);
        this.finger = true;
        return this;
    }

    /** The three 8-byte fields of the device info. */
    public StubSensor setInfo(String first, String second, String third) {
        info = new String[]{first, second, third};
        return this;
    }

    /** Bytes outside any frame, as line noise gives. */
    public void sendNoise(byte... bytes) throws IOException {
        out.write(bytes);
    }

    @Override
    public void close() {
        socat.destroy();
    }

    private void serve(FileInputStream in) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean inFrame = false;
        try {
            int b;
            while ((b = in.read()) != -1) {
                if (b != 0xC0) {
                    if (inFrame) frame.write(b);
                } else if (inFrame && frame.size() > 0) {
                    answer(unescape(frame.toByteArray()));
                    frame.reset();
                    inFrame = false;
                } else {
                    inFrame = true;
                }
            }
        } catch (IOException ignore) {
            // the pty pair is gone
        }
    }

    private static byte[] unescape(byte[] escaped) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int i = 0; i < escaped.length; i++) {
            if (escaped[i] == (byte) 0xDB && i + 1 < escaped.length) {
                raw.write(escaped[++i] == (byte) 0xDC ? 0xC0 : 0xDB);
            } else {
                raw.write(escaped[i]);
            }
        }
        return raw.toByteArray();
    }

    /** Frame without its 0xC0s: type, address (4), length (2), content, sum (2). */
    private void answer(byte[] frame) throws IOException {
        int length = (frame[5] & 0xFF) << 8 | frame[6] & 0xFF;
        int sum = 0;
        for (int i = 0; i < 7 + length; i++) sum += frame[i] & 0xFF;
        if (frame.length != 9 + length || ((frame[7 + length] & 0xFF) << 8 | frame[8 + length] & 0xFF) != (sum & 0xFFFF)) {
            send(0x07, new byte[]{0x01});
            return;
        }
        switch (frame[7]) {
            case 0x01:
                captured = finger ? image : null;
                send(0x07, new byte[]{(byte) (finger ? 0 : 2)});
                break;
            case 0x31:
                send(0x07, new byte[]{(byte) (finger ? 0 : 2)});
                break;
            case 0x02:
                feature = captured == null ? null : StubReader.orientationFeature(captured, WIDTH, HEIGHT);
                send(0x07, new byte[]{(byte) (feature == null ? 6 : 0)});
                break;
            case 0x08:
                sendData(feature);
                break;
            case 0x0A:
                sendData(captured != null ? captured : blank());
                break;
            case 0x0F: {
                byte[] content = new byte[33];
                for (int i = 0; i < 3; i++) {
                    byte[] field = Arrays.copyOf(info[i].getBytes(), 8);
                    System.arraycopy(field, 0, content, 9 + i * 8, 8);
                }
                send(0x07, content);
                break;
            }
            case 0x30:
                break;
            default:
                send(0x07, new byte[]{0x01});
        }
    }

    private static byte[] blank() {
        byte[] blank = new byte[WIDTH * HEIGHT];
        Arrays.fill(blank, (byte) 0xFF);
        return blank;
    }

    /** An answer, then the data in 128-byte packets, the last of type 0x08; code 1 without data. */
    private void sendData(byte[] data) throws IOException {
        if (data == null) {
            send(0x07, new byte[]{0x01});
            return;
        }
        send(0x07, new byte[]{0x00});
        for (int offset = 0; offset < data.length; offset += PACKET) {
            int end = Math.min(offset + PACKET, data.length);
            send(end == data.length ? 0x08 : 0x02, Arrays.copyOfRange(data, offset, end));
        }
    }

    private void send(int type, byte[] content) throws IOException {
        byte[] raw = new byte[9 + content.length];
        raw[0] = (byte) type;
        Arrays.fill(raw, 1, 5, (byte) 0xFF);
        raw[5] = (byte) (content.length >> 8);
        raw[6] = (byte) content.length;
        System.arraycopy(content, 0, raw, 7, content.length);
        int sum = 0;
        for (int i = 0; i < 7 + content.length; i++) sum += raw[i] & 0xFF;
        raw[7 + content.length] = (byte) (sum >> 8);
        raw[8 + content.length] = (byte) sum;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xC0);
        for (byte b : raw) {
            if (b == (byte) 0xC0 || b == (byte) 0xDB) {
                frame.write(0xDB);
                frame.write(b == (byte) 0xC0 ? 0xDC : 0xDD);
            } else {
                frame.write(b);
            }
        }
        frame.write(0xC0);
        out.write(frame.toByteArray());
    }
}
