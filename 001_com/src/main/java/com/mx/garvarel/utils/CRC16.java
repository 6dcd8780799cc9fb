/*
 * Computes 16-bit CRCs with polynomial 0x1021 in two bit orders. calcCCITT and crc shift MSB-first
 * and apply no final XOR, while calcCCITT2, crc2 and crc3 use the reflected form 0x8408 and shift
 * LSB-first. The caller supplies the initial value, so a variant without final inversion can
 * continue a CRC across buffers by feeding its previous result back in.
 */
package com.mx.garvarel.utils;

public class CRC16 {

    public static int calcCCITT2(byte[] buffer, int wStart, int wLength, int wCrc) {
        // Reads bytes wStart to wStart+wLength-1; a range past the buffer end throws
        // ArrayIndexOutOfBoundsException.
        for (int j = wStart; j < wStart + wLength; j++) {
            byte data = buffer[j];
            for (int i = 0; i < 8; i++) {
                if (((wCrc ^ data) & 0x01) != 0) {
                    wCrc = (wCrc >> 1) ^ 0x8408;
                } else {
                    wCrc = wCrc >> 1;
                }
                // The byte is sign-extended, but only bit 0 is tested after each shift, so its
                // eight bits are consumed lowest first.
                data >>= 1;
            }
        }
        wCrc ^= 0xffff;
        return wCrc;
    }

    public static int calcCCITT(byte[] buffer, int wStart, int wLength, int init_crc) {
        final int poly = 0x1021;
        int crc_reg = init_crc;
        for (int j = wStart; j < wStart + wLength; j++) {
            byte b = buffer[j];
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc_reg >> 15 & 1) == 1);
                // crc_reg grows past 16 bits here; only bit 15 is tested, and the excess is masked
                // off after the loop.
                crc_reg <<= 1;
                if (c15 ^ bit) crc_reg ^= poly;
            }
        }
        // With init 0xFFFF, ASCII "123456789" yields 0x29B1, the CCITT-FALSE check value.
        crc_reg &= 0xffff;
        return crc_reg;
    }

    public static int crc(byte[] buffer, int init_crc) {
        final int poly = 0x1021;
        int crc_reg = init_crc;
        for (byte b : buffer) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc_reg >> 15 & 1) == 1);
                crc_reg <<= 1;
                if (c15 ^ bit) crc_reg ^= poly;
            }
        }
        crc_reg &= 0xffff;
        return crc_reg;
    }

    /* Update the crc on the data block one byte at a time */
    public static int crc2(byte[] buffer, int wLength, int nCRCInit) {
        int wCrc = nCRCInit;
        int poly = 0x8408; // reversed 0x1021

        for (int j = 0; j < wLength; j++) {
            byte b = buffer[j];
            for(int i = 0; i < 8; i++) {
                if(((wCrc ^ b) & 1) != 0)
                    wCrc = (wCrc >> 1) ^ poly;
                else
                    wCrc >>= 1;
                b >>= 1;
            }
        }
        // This final XOR with 0xFFFF is the only step crc3 omits.
        wCrc ^= 0xffff;
        return wCrc;
    }

    /**
     * Reflected CRC like crc2, over the first wLength bytes, but with no final inversion.
     * wLength above buffer.length throws.
     */
    public static int crc3(byte[] buffer, int wLength, int nCRCInit) {

        int crc_reg = nCRCInit;

        for (int j = 0; j < wLength; j++) {
            int b = buffer[j];
            for (int i = 0; i < 8; i++) {
                if (((crc_reg ^ b) & 0x01) != 0) {
                    crc_reg = (crc_reg >> 1) ^ 0x8408;
                } else
                    crc_reg >>= 1;
                b >>= 1;
            }
        }
        return crc_reg;
    }
}
