/*
 * Stand-in for the USB fingerprint readers these machines lack. It registers a UsbDevice with
 * Robolectric's UsbManager and answers the transfers that ShadowReaderConnection hands it as the
 * reader would: bulk-only transport with the vendor SCSI opcodes 0x70, 0x71 and 0x72 and their
 * command words, or the VirtualCom framing for 0x0416:0x5011 and 0x0416:0xDC00. Its finger image,
 * finger presence, version, device info, serial and a status word for the next answer are set by
 * its caller; features are computed from the image, and the templates it stores are kept.
 */
package stubs.usb;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.lanmelix.fingerprintAPI;

import org.robolectric.Shadows;
import org.zz.jni.zzFingerAlgID;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each ShadowReaderConnection gets a Session from the reader found by device name in a static map
 * that attach fills and detach empties. In bulk-only mode a 31-byte command block wrapper opens a
 * command, and each exchange ends with a 13-byte status wrapper. Opcode 0x71 sends a packet whose
 * command word command dispatches, and the Answer waits in pending until opcode 0x72 reads it
 * back. Captures snapshot the finger image into captured, which later image and feature reads
 * resample; features go to three RAM slots or a flash map. The next transfer can be made to fail,
 * or the next status word forced.
 */
public class StubReader {

    static final short SUCCESS = 0x3000;
    static final short ERROR = 0x30FF;
    static final short NO_FINGER = 0x3010;
    static final short FAIL = 0x3011;
    private static final int FEATURE = 512;
    private static final int CHUNK = 60000;

    private static final Map<String, StubReader> READERS = new HashMap<>();
    private static int deviceCount;

    private final UsbManager usbManager;
    private final UsbDevice device;
    private final boolean virtualCom;
    private byte[] image;
    private int imageWidth;
    private int imageHeight;
    private boolean finger;
    private String version = "FPR-300 V1.0";
    private String deviceInfo = "MX MSC Reader V1.06";
    private String serialNumber = "MX0000000001";
    private boolean dropNextTransfer;
    private short nextStatus;
    private int lamp;
    private int autoExposure = 1;
    private byte[] captured;
    private boolean workSucceeded;
    private final byte[][] ram = new byte[3][];
    private final Map<Integer, byte[]> flash = new HashMap<>();
    private KeyPair rsaKeys;
    private byte[] aesKey;

    private StubReader(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
        this.virtualCom = device.getVendorId() == 0x0416;
    }

    /** Attaches a reader with these ids, with the app's permission to open it. */
    public static StubReader attach(Context context, int vid, int pid) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        String name = "/dev/bus/usb/001/" + (100 + ++deviceCount);
        UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "MX", "Fingerprint reader", "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return name;
            }
        });
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        StubReader reader = new StubReader(usbManager, device);
        READERS.put(name, reader);
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return reader;
    }

    public void detach() {
        Shadows.shadowOf(usbManager).removeUsbDevice(device);
        READERS.remove(device.getDeviceName());
    }

    static StubReader of(UsbDevice device) {
        return READERS.get(device.getDeviceName());
    }

    public UsbDevice getDevice() {
        return device;
    }

    /** Puts a finger with this 8-bit grey image on the reader. */
    public StubReader setFinger(byte[] image, int width, int height) {
        this.image = image;
        this.imageWidth = width;
        this.imageHeight = height;
        this.finger = true;
        return this;
    }

    /** Takes the finger off; captures then give a blank (white) image. */
    public StubReader removeFinger() {
        finger = false;
        return this;
    }

    public StubReader setVersion(String version) {
        this.version = version;
        return this;
    }

    public StubReader setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }

    public StubReader setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    /** The next transfer fails, as when the cable drops for a moment. */
    public void dropNextTransfer() {
        dropNextTransfer = true;
    }

    /** The next command packet is answered with this status word and no payload. */
    public void answerNextWith(int status) {
        nextStatus = (short) status;
    }

    public int getLamp() {
        return lamp;
    }

    public int getAutoExposure() {
        return autoExposure;
    }

    Session newSession() {
        return new Session();
    }

    /** The current view of the sensor at this size: the finger, or a blank image. */
    private byte[] frame(int width, int height) {
        if (!finger) {
            byte[] blank = new byte[width * height];
            Arrays.fill(blank, (byte) 0xFF);
            return blank;
        }
        return resample(image, imageWidth, imageHeight, width, height);
    }

    private byte[] capturedAt(int width, int height) {
        return captured == null ? frame(width, height) : resample(captured, imageWidth, imageHeight, width, height);
    }

    /** Bilinear resampling of an 8-bit grey image. */
    public static byte[] resample(byte[] src, int srcWidth, int srcHeight, int width, int height) {
        if (srcWidth == width && srcHeight == height) return src.clone();
        byte[] dst = new byte[width * height];
        for (int y = 0; y < height; y++) {
            double sy = Math.max(0, (y + 0.5) * srcHeight / height - 0.5);
            int y0 = (int) sy, y1 = Math.min(y0 + 1, srcHeight - 1);
            for (int x = 0; x < width; x++) {
                double sx = Math.max(0, (x + 0.5) * srcWidth / width - 0.5);
                int x0 = (int) sx, x1 = Math.min(x0 + 1, srcWidth - 1);
                double fx = sx - x0, fy = sy - y0;
                double top = (src[y0 * srcWidth + x0] & 0xFF) * (1 - fx) + (src[y0 * srcWidth + x1] & 0xFF) * fx;
                double bottom = (src[y1 * srcWidth + x0] & 0xFF) * (1 - fx) + (src[y1 * srcWidth + x1] & 0xFF) * fx;
                dst[y * width + x] = (byte) Math.round(top * (1 - fy) + bottom * fy);
            }
        }
        return dst;
    }

    private void capture() {
        captured = finger ? image : null;
    }

    /** The reader's own 512-byte feature of the captured image, or null without a finger. */
    private byte[] extractFeature() {
        if (captured == null) return null;
        byte[] feature = new byte[FEATURE];
        return new zzFingerAlgID().mxGetTz512(capturedAt(256, 360), feature) == 1 ? feature : null;
    }

    private static int u16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8;
    }

    private static byte[] le16(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) buffer.putShort((short) value);
        return buffer.array();
    }

    private static byte[] text(String value, int length) {
        return Arrays.copyOf(value.getBytes(), length);
    }

    /** CRC-16 with polynomial 0x1021, initial value 0, high bit first. */
    private static int crc16(byte[] bytes, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    private static byte[] unsigned128(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[128];
        int length = Math.min(bytes.length, 128);
        System.arraycopy(bytes, bytes.length - length, out, 128 - length, length);
        return out;
    }

    private byte[] aes(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"));
        return cipher.doFinal(data);
    }

    /** An answer to a command word: the status word and its payload. */
    private static final class Answer {
        final short status;
        final byte[] payload;

        Answer(short status, byte[] payload) {
            this.status = status;
            this.payload = payload;
        }
    }

    private static Answer ok(byte[] payload) {
        return new Answer(SUCCESS, payload);
    }

    private static Answer status(boolean success, short failure) {
        return new Answer(success ? SUCCESS : failure, new byte[0]);
    }

    /** Image chunk for a chunked upload: 60000 bytes at index, the rest when the index is 0xFF. */
    private static byte[] chunk(byte[] image, int index) {
        int from = index == 0xFF ? image.length - (image.length % CHUNK == 0 ? CHUNK : image.length % CHUNK) : index * CHUNK;
        return Arrays.copyOfRange(image, from, Math.min(image.length, from + CHUNK));
    }

    private static byte[] half(byte[] image, int marker) {
        int half = image.length / 2;
        return marker == 0 ? Arrays.copyOf(image, half) : Arrays.copyOfRange(image, half, image.length);
    }

    private Answer command(int word, byte[] body) throws Exception {
        switch (word) {
            case 0x07: return ok(text(version, 0x1A));
            case 0xE001: captured = null; workSucceeded = false; return ok(new byte[0]);
            case 0xE002: return ok(new byte[0]);
            case 0xE003: return ok(text(deviceInfo, 96));
            case 0xE010: return status(finger, NO_FINGER);
            case 0xE011: capture(); return status(finger, NO_FINGER);
            case 0xE012: return ok(capturedAt(152, 200));
            case 0xE013: return ok(half(capturedAt(256, 360), body[0] & 0xFF));
            case 0xE014: return storeFeature(0, u16(body, 0), extractFeature());
            case 0xE015: return mergeTemplate();
            case 0xE016: return ram[0] == null ? status(false, ERROR) : ok(ram[0]);
            case 0xE017: return ram[u16(body, 0)] == null ? status(false, ERROR) : ok(ram[u16(body, 0)]);
            case 0xE018: return storeFeature(u16(body, 0), u16(body, 2), extractFeature());
            case 0xE019: {
                byte[] feature = slot(u16(body, 0), u16(body, 2));
                return feature == null ? status(false, ERROR) : ok(feature);
            }
            case 0xE01A: return storeFeature(u16(body, 0), u16(body, 2), Arrays.copyOfRange(body, 4, 4 + FEATURE));
            case 0xE01B: return status(matches(slot(u16(body, 0), u16(body, 2)), slot(u16(body, 4), u16(body, 6))), FAIL);
            case 0xE01C: return ok(new byte[]{(byte) search(ram[u16(body, 0)], u16(body, 2), u16(body, 4))});
            case 0xE01D: return ok(le16(128, flash.size()));
            case 0xE01E: return status(flash.remove(u16(body, 0)) != null, FAIL);
            case 0xE01F: flash.clear(); return ok(new byte[0]);
            case 0xE020: return status(matches(ram[0], ram[1]), FAIL);
            case 0xE040: return ok(le16(440, 348, 1280, 600, 256, 360, 256, 360));
            case 0xE042: if ((body[0] & 0xFF) == 0) capture(); return ok(chunk(capturedAt(1280, 600), body[0] & 0xFF));
            case 0xE043: if ((body[0] & 0xFF) == 0) capture(); return ok(chunk(capturedAt(440, 348), body[0] & 0xFF));
            case 0xE058: return ok(le16(256, 360, 248, 348, 0));
            case 0xE062: return publicKey();
            case 0xE063: return receiveAesKey(body);
            case 0xE0A0: return status(deviceInfo.equals(new String(body)), FAIL);
            case 0xE0A1: serialNumber = new String(body); return ok(new byte[0]);
            case 0xE0A2: return ok(text(serialNumber, 128));
            case 0xF008: lamp = u16(body, 2); return ok(new byte[0]);
            case 0xF04A: autoExposure = u16(body, 0); return ok(new byte[0]);
            case 0xF4: return ok(new byte[0]);
            // SM205 words: init and readImage start work whose outcome 0xE051 reports
            case 0xE050: workSucceeded = true; return ok(new byte[0]);
            case 0xE051: return status(workSucceeded, ERROR);
            case 0xE052: capture(); workSucceeded = finger; return ok(new byte[0]);
            case 0xE053: return ok(half(capturedAt(256, 288), body[0] & 0xFF));
            case 0xE054: return feature256();
            case 0xE055: return ok(new byte[0]);
            default: return status(false, ERROR);
        }
    }

    private byte[] slot(int type, int position) {
        return type == 0 ? ram[position] : flash.get(position);
    }

    private Answer storeFeature(int type, int position, byte[] feature) {
        if (feature == null) return status(false, FAIL);
        if (type == 0) ram[position] = feature;
        else flash.put(position, feature);
        return ok(new byte[0]);
    }

    private static boolean matches(byte[] a, byte[] b) {
        return a != null && b != null && new zzFingerAlgID().mxFingerMatch512(a, b, 3) == 0;
    }

    /** The flash slot in [start, start + count) that matches the feature, or -1. */
    private int search(byte[] feature, int start, int count) {
        for (int i = start; i < start + count; i++) {
            if (matches(flash.get(i), feature)) return i;
        }
        return -1;
    }

    private Answer mergeTemplate() {
        if (ram[0] == null || ram[1] == null || ram[2] == null) return status(false, FAIL);
        byte[] template = new byte[FEATURE];
        if (new zzFingerAlgID().mxGetMB512(ram[0], ram[1], ram[2], template) != 1) return status(false, FAIL);
        ram[0] = template;
        return ok(new byte[0]);
    }

    /** The orientation part of the 520-byte feature of the captured image at 256x288. */
    private Answer feature256() {
        byte[] feature = captured == null ? null : orientationFeature(captured, imageWidth, imageHeight);
        return feature == null ? status(false, ERROR) : ok(feature);
    }

    /** The 256-byte orientation part of the JHDY feature of an image at 256x288, or null without ridges. */
    public static byte[] orientationFeature(byte[] image, int width, int height) {
        byte[] feature = new byte[520];
        if (fingerprintAPI.mxGetTz520(resample(image, width, height, 256, 288), feature) != 1) return null;
        return Arrays.copyOfRange(feature, 8, 264);
    }

    /** Key length, modulus, public exponent (128 bytes each, high byte first), then their CRC. */
    private Answer publicKey() throws Exception {
        if (rsaKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            rsaKeys = generator.generateKeyPair();
        }
        RSAPublicKey key = (RSAPublicKey) rsaKeys.getPublic();
        byte[] payload = new byte[260];
        System.arraycopy(le16(1024), 0, payload, 0, 2);
        System.arraycopy(unsigned128(key.getModulus()), 0, payload, 2, 128);
        System.arraycopy(unsigned128(key.getPublicExponent()), 0, payload, 130, 128);
        System.arraycopy(le16(crc16(payload, 258)), 0, payload, 258, 2);
        return ok(payload);
    }

    /** The AES key with its CRC, encrypted with the public key. */
    private Answer receiveAesKey(byte[] body) throws Exception {
        if (rsaKeys == null) return status(false, ERROR);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsaKeys.getPrivate());
        byte[] combined = cipher.doFinal(body);
        int length = combined.length - 2;
        if (crc16(combined, length) != u16(combined, length)) return status(false, ERROR);
        aesKey = Arrays.copyOf(combined, length);
        return ok(new byte[0]);
    }

    /** One open connection: bulk-only transport, or the VirtualCom framing. */
    final class Session {
        private byte[] cdb;
        private int tag;
        private int expected;
        private ByteArrayOutputStream dataOut;
        private byte[] dataIn;
        private int dataInPosition;
        private Answer pending;
        private byte[] vcResponse;

        int transfer(boolean in, byte[] buffer, int offset, int length) {
            if (dropNextTransfer) {
                dropNextTransfer = false;
                return -1;
            }
            try {
                return virtualCom ? vcTransfer(in, buffer, offset, length) : botTransfer(in, buffer, offset, length);
            } catch (Exception e) {
                return -1;
            }
        }

        private int botTransfer(boolean in, byte[] buffer, int offset, int length) throws Exception {
            if (!in && cdb == null) {
                ByteBuffer cbw = ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN);
                if (length != 31 || cbw.getInt(offset) != 0x43425355) return -1;
                tag = cbw.getInt(offset + 4);
                expected = cbw.getInt(offset + 8);
                cdb = Arrays.copyOfRange(buffer, offset + 15, offset + 15 + buffer[offset + 14]);
                dataOut = new ByteArrayOutputStream();
                dataInPosition = 0;
                dataIn = (buffer[offset + 12] & 0x80) != 0 ? answerIn() : null;
                if (dataIn == null && expected == 0) receive(new byte[0]);
                return length;
            }
            if (!in) {
                dataOut.write(buffer, offset, length);
                if (dataOut.size() >= expected) receive(dataOut.toByteArray());
                return length;
            }
            if (dataIn != null && dataInPosition < dataIn.length) {
                int count = Math.min(length, dataIn.length - dataInPosition);
                System.arraycopy(dataIn, dataInPosition, buffer, offset, count);
                dataInPosition += count;
                return count;
            }
            if (cdb == null || length < 13) return -1;
            ByteBuffer csw = ByteBuffer.wrap(buffer, offset, 13).order(ByteOrder.LITTLE_ENDIAN);
            csw.putInt(offset, 0x53425355).putInt(offset + 4, tag).putInt(offset + 8, 0).put(offset + 12, (byte) 0);
            cdb = null;
            return 13;
        }

        /** Opcode 0x71: a command packet, its body encrypted when byte 1 of the CDB is 1. */
        private void receive(byte[] packet) throws Exception {
            if ((cdb[0] & 0xFF) != 0x71) return;
            byte[] body = packet.length > 2 ? Arrays.copyOfRange(packet, 4, 4 + u16(packet, 2)) : new byte[0];
            if (cdb[1] == 1 && body.length > 0) body = aes(Cipher.DECRYPT_MODE, body);
            pending = nextStatus != 0 ? status(false, nextStatus) : command(u16(packet, 0), body);
            nextStatus = 0;
        }

        /** Opcode 0x72 reads the answer to the last packet; 0x70 reads finger state and image packages. */
        private byte[] answerIn() throws Exception {
            int opcode = cdb[0] & 0xFF;
            if (opcode == 0x72) {
                Answer answer = pending == null ? status(false, ERROR) : pending;
                byte[] payload = cdb[1] == 1 ? aes(Cipher.ENCRYPT_MODE, answer.payload) : answer.payload;
                byte[] response = Arrays.copyOf(le16(answer.status, payload.length), expected);
                System.arraycopy(payload, 0, response, 4, Math.min(payload.length, Math.max(0, expected - 4)));
                return response;
            }
            if (opcode == 0x70 && cdb[1] == 0x05) {
                return Arrays.copyOf(le16(finger ? 0x3000 : 0x1000), expected);
            }
            if (opcode == 0x70 && cdb[1] == 0x00) {
                int[] size = version.contains("A288") ? new int[]{208, 288}
                        : version.contains("PA00I") ? new int[]{320, 240} : new int[]{400, 500};
                if (cdb[2] == 0) capture();
                byte[] image = capturedAt(size[0], size[1]);
                int from = (cdb[2] & 0xFF) * 64000;
                return Arrays.copyOfRange(image, Math.min(from, image.length), Math.min(from + expected, image.length));
            }
            return new byte[expected];
        }

        private int vcTransfer(boolean in, byte[] buffer, int offset, int length) {
            if (!in) {
                vcResponse = vcAnswer(Arrays.copyOfRange(buffer, offset, offset + length));
                dataInPosition = 0;
                return length;
            }
            if (vcResponse == null || dataInPosition >= vcResponse.length) return -1;
            int count = Math.min(length, vcResponse.length - dataInPosition);
            System.arraycopy(vcResponse, dataInPosition, buffer, offset, count);
            dataInPosition += count;
            return count;
        }
    }

    /** A VirtualCom request: 0x02, nibble-split length, command, body and XOR check, 0x03. */
    private byte[] vcAnswer(byte[] frame) {
        byte[] packet = new byte[(frame.length - 2) / 2];
        for (int i = 0; i < packet.length; i++) {
            packet[i] = (byte) ((frame[1 + i * 2] & 0x0F) << 4 | frame[2 + i * 2] & 0x0F);
        }
        int check = 0;
        for (int i = 0; i < packet.length - 1; i++) check ^= packet[i];
        int word = ByteBuffer.wrap(packet, 2, 4).getInt();
        if (frame[0] != 0x02 || (byte) check != packet[packet.length - 1]) return vcFrame(1, new byte[0]);
        switch (word) {
            case 0x09000000: return vcFrame(0, deviceInfo.getBytes());
            case 0x0A000000: return vcFrame(0, serialNumber.getBytes());
            case 0x31000000: {
                byte[] raw = new byte[120011];
                raw[0] = 0x02;
                int[] size = device.getProductId() == 0xDC00 ? new int[]{208, 288} : new int[]{300, 400};
                byte[] image = frame(size[0], size[1]);
                System.arraycopy(image, 0, raw, 8, image.length);
                raw[raw.length - 2] = 0x03;
                return raw;
            }
            default: return vcFrame(1, new byte[0]);
        }
    }

    /** 0x02, then length (status and body), status word, body and XOR check, nibble-split, then 0x03. */
    private static byte[] vcFrame(int status, byte[] body) {
        byte[] packet = new byte[body.length + 5];
        packet[0] = (byte) ((body.length + 2) >> 8);
        packet[1] = (byte) (body.length + 2);
        packet[2] = (byte) status;
        System.arraycopy(body, 0, packet, 4, body.length);
        int check = 0;
        for (int i = 0; i < packet.length - 1; i++) check ^= packet[i];
        packet[packet.length - 1] = (byte) check;
        byte[] frame = new byte[packet.length * 2 + 2];
        frame[0] = 0x02;
        for (int i = 0; i < packet.length; i++) {
            frame[1 + i * 2] = (byte) (0x30 + ((packet[i] >> 4) & 0x0F));
            frame[2 + i * 2] = (byte) (0x30 + (packet[i] & 0x0F));
        }
        frame[frame.length - 1] = 0x03;
        return frame;
    }
}
