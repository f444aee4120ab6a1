/*
 * Computes a 32-bit cyclic check value over byte arrays passed to update, keeping the register as
 * two 16-bit halves in crcLow and crcHigh. Each input byte is bit-reversed and shifted through the
 * register most significant bit first. Whenever the top bit is set, fixed constants are XORed in.
 * getResult finalizes once by reversing all 32 bits and inverting them, then returns four bytes.
 * After that, update refuses input until reset is called.
 */
package com.talvario.drivewell.service;

public final class Crc16 {
    /**
     * Holds register bits 0 to 15, while crcHigh holds bits 16 to 31; both start at all ones.
     */
    private long crcLow = 65535L;
    private long crcHigh = 65535L;
    private boolean finalized = false;

    public Crc16() {
    }

    public final void reset() {
        this.crcLow = 65535L;
        this.crcHigh = 65535L;
        this.finalized = false;
    }

    public final byte[] getResult() {
        if(!this.finalized) {
            this.finish();
        }

        // The low byte of crcLow comes out first, so the four bytes are the 32-bit value in
        // little-endian order.
        byte a = (byte)((int)(this.crcLow & 255L));
        byte b = (byte)((int)(this.crcLow >>> 8 & 255L));
        byte c = (byte)((int)(this.crcHigh & 255L));
        byte d = (byte)((int)(this.crcHigh >>> 8 & 255L));
        byte[] crc16Bytes = new byte[]{a, b, c, d};
        return crc16Bytes;
    }

    public final boolean update(byte[] data) {
        boolean success = true;
        if(this.finalized) {
            CLog.e("OTAFUCRC", "Can\'t update CRC after pulling the result - it has been finalized.");
            success = false;
        } else {
            for(int i = 0; i < data.length; ++i) {
                // Shifting the reversed byte left 24 places it in register bits 24 to 31, which
                // fall in the upper byte of crcHigh.
                long bitReverseInput = this.reverseByteBits(data[i]) << 24;
                this.crcLow ^= bitReverseInput & 65535L;
                this.crcHigh = bitReverseInput >>> 16 ^ this.crcHigh;
                this.crcLow &= 65535L;
                this.crcHigh &= 65535L;

                for(long j = 8L; j > 0L; --j) {
                    if((this.crcHigh >>> 15 & 1L) == 1L) {
                        this.crcLow <<= 1;
                        this.crcHigh <<= 1;
                        // Carries bit 16 of the shifted crcLow into crcHigh, so the two halves
                        // behave as one 32-bit register.
                        this.crcHigh |= this.crcLow >>> 16 & 1L;
                        this.crcLow &= 65535L;
                        this.crcHigh &= 65535L;
                        this.crcLow ^= 7607L;
                        this.crcHigh ^= 1217L;
                    } else {
                        this.crcLow <<= 1;
                        this.crcHigh <<= 1;
                        this.crcHigh |= this.crcLow >>> 16 & 1L;
                        this.crcLow &= 65535L;
                        this.crcHigh &= 65535L;
                    }
                }
            }
        }

        return success;
    }

    /**
     * Reverses the 8 bits of x; for example, 0xB0 becomes 0x0D.
     */
    private long reverseByteBits(byte x) {
        long b = 255L & (long) x;
        long h = 0L;

        for(int i = 0; i < 8; ++i) {
            if((b & 1L) > 0L) {
                h |= 1L << (7 - i);
            }

            b >>>= 1L;
        }

        return h;
    }

    private long reverseIntBits(long x) {
        long b = 4294967295L & x;
        long h = 0L;

        for(int i = 0; i < 32; ++i) {
            if((b & 1L) > 0L) {
                h |= 1L << (31 - i);
            }

            b >>>= 1L;
        }

        return h;
    }

    private void finish() {
        long lng = this.crcHigh << 16 | this.crcLow;
        lng = this.reverseIntBits(lng);
        this.crcHigh = lng >>> 16 ^ 65535L;
        this.crcLow = (lng & 65535L) ^ 65535L;
        this.finalized = true;
    }
}
