/*
 * Turns encoded strings back into text by XORing each character with a keystream from a
 * table-driven AES-128 block cipher. On the first decrypt call, buildTables fills the shared
 * tables array with the S-box, four T-tables, the expanded round keys and a nonce, and then
 * resolveCallerFrame stores a stack depth in the array's last slot. Each decrypt call hashes the
 * class and method names found at that depth in its own stack trace and mixes the hash into the
 * nonce to form the first block. It then encrypts that block again every eight characters. Because
 * XOR is its own inverse, one call both encodes and decodes, but the result depends on which
 * method sits at that depth.
 */
package com.dorbefen.locationmanager.util;

public class SensorUtils$Sensors {
    // [sbox, te0, te1, te2, te3, roundKeys, nonce, caller frame index]
    private static Object[] tables;

    private static final int rotateRight(int value, int distance) {
        // A negative shift distance uses only its low five bits, so value << -8 shifts left by 24.
        return value >>> distance | value << -distance;
    }

    // Applies the S-box to each byte of the word.
    private static final int subWord(byte[] sbox, int word) {
        // Computed before the try so that the innermost fallback can still return it.
        int fallback = sbox[14] << 16;
        try {
            // Each of the four bytes is replaced by its S-box entry in the same position; the top
            // byte needs no mask because shifting by 24 drops its sign-extension bits.
            return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                    | sbox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            // If the full lookup throws, a seven-bit index lookup shifted right by 8 is returned,
            // and if that throws too, the precomputed fallback.
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception e1) {
                return fallback;
            }
        }
    }

    // Builds the AES S-box, T-tables and the expanded 128-bit key.
    private static final void buildTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            // Multiplies by 3 in the AES field, as value XOR 2·value, where the 283 term clears
            // bit 8 when the shift overflows a byte; the sequence runs 1, 3, 5, 15, 17, so
            // powers[0..254] holds each nonzero byte once.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no multiplicative inverse and never appears in powers, so its entry is set
        // here.
        sbox[0] = 99;
        try {
            for (int i = 0; i < 255; i++) {
                // Because 3 to the 255th power is 1, powers[255 - i] is the inverse of powers[i].
                int inverse = powers[255 - i];
                // Copying the byte into bits 8 to 15 makes the right shifts by 4 to 7 act as byte
                // rotations, so the low byte of the XOR is the affine transform of the inverse;
                // the byte cast drops the rest.
                int wide = inverse | inverse << 8;
                sbox[powers[i]] = (byte) (wide ^ (wide >> 4 ^ wide >> 5 ^ wide >> 6 ^ wide >> 7) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                int s = sbox[i] & 0xff;
                // 2·s in the field; for s of 128 or more the shift sets bit 8 and the 283 term
                // clears it, so s = 128 gives 27.
                int s2 = s << 1 ^ (s >>> 7) * 283;
                // Packs 3s, s, s and 2s from the high byte to the low byte, so s = 1 gives
                // 0x03010102.
                int t = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
                te0[i] = t;
                // te1 to te3 are te0 rotated left by 8, 16 and 24 bits, so 0x03010102 becomes
                // 0x01010203 in te1; this lets one lookup per byte position serve every column.
                te1[i] = t << 8 | t >>> -8;
                te2[i] = t << 16 | t >>> -16;
                te3[i] = t << 24 | t >>> -24;
            }
            int r = 1;
            for (int i = 0; i < 30; i++) {
                rcon[i] = r;
                // Repeated doubling gives the round constants 1, 2, 4 up to 128, then 27 and 54;
                // key expansion reads only rcon[0] to rcon[9].
                r = r << 1 ^ (r >>> 7) * 283;
            }
        } catch (Exception ignored) {
        }
        // AES-128 key (placeholder)
        byte[] key = new byte[16];
        int keyWords = 4;
        // Ten rounds, each needing four round-key words, plus four for the initial key addition:
        // 44 words.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        try {
            for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
                // Each group of four key bytes is packed little-endian, with the first byte
                // lowest.
                roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                        | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            }
            // Addition binds tighter than the shift, so this is 11 times 4, which is 44.
            int total = rounds + 1 << 2;
            for (int i = keyWords; i < total; i++) {
                int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                // Every fourth word rotates the previous word by one byte, substitutes its bytes
                // and XORs a round constant; word 4 uses rcon[0] and word 40 uses rcon[9].
                if (i % keyWords == 0) {
                    temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / keyWords - 1];
                } else if (keyWords > 6 && i % keyWords == 4) {
                    temp = subWord(sbox, temp);
                }
                // (i >> 2) * 4 + (i & 3) equals i, so each new word is the word four places back
                // XOR temp.
                roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
            }
        } catch (Exception ignored) {
        }
        // Initial block seed (placeholder), mixed with the caller's hash
        int[] nonce = new int[4];
        Object[] built = new Object[8];
        built[0] = sbox;
        built[1] = te0;
        built[2] = te1;
        built[3] = te2;
        built[4] = te3;
        built[5] = roundKeys;
        built[6] = nonce;
        // tables must be assigned before resolveCallerFrame runs, because that method writes slot
        // 7 through this static field.
        tables = built;
        resolveCallerFrame();
    }

    // Finds the stack depth of the frame whose class and method name hash to the expected value.
    private static final void resolveCallerFrame() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            // Stops at the first frame whose class name followed by method name hashes to the
            // constant; decrypt later uses the index as a position in its own stack trace.
            for (int frame = 1; frame < length; frame++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[frame].getClassName())
                            .append(stackTrace[frame].getMethodName());
                } catch (Exception e) {
                    // Stores a default of 4 if reading the names throws, but the finally block
                    // still tests the partial name and may replace it.
                    tables[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == -1981624831) {
                        tables[7] = frame;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Stores 3 if fetching the stack trace throws.
            tables[7] = 3;
        }
    }

    // XORs the characters with an AES keystream seeded from the calling frame.
    static final String decrypt(String s) {
        // The tables are built on the first call and reused by every later call.
        if (tables == null) {
            buildTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerFrame = ((Integer) tables[7]).intValue();
        // The names at the stored depth seed the keystream, so moving a call site to another
        // method or class changes what the same input decodes to.
        int hashCode = (stackTrace[callerFrame].getClassName() + stackTrace[callerFrame].getMethodName()).hashCode();
        int[] nonce = (int[]) tables[6];
        // The one hash is XORed into each of the four nonce words to form the 128-bit starting
        // block.
        int block0 = hashCode ^ nonce[0];
        int block1 = hashCode ^ nonce[1];
        int block2 = hashCode ^ nonce[2];
        int block3 = hashCode ^ nonce[3];
        int[] roundKeys = (int[]) tables[5];
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // Null input throws here, outside the try; empty input skips the loop and is returned as
        // an empty string.
        char[] cs = s.toCharArray();
        try {
            int length = cs.length;
            for (int i = 0; i < length; i++) {
                // every eight characters the block is encrypted again to give the next keystream
                if (i % 8 == 0) {
                    int s0 = block0 ^ roundKeys[0];
                    int s1 = block1 ^ roundKeys[1];
                    int s2 = block2 ^ roundKeys[2];
                    int s3 = block3 ^ roundKeys[3];
                    int k;
                    // Each pass applies two full rounds, reading words k to k + 7; passes at 4,
                    // 12, 20 and 28 give eight rounds and leave k at 36.
                    for (k = 4; k < 36; k += 8) {
                        // Each output word takes byte 0 of one state word, byte 1 of the next and
                        // bytes 2 and 3 of the two after it, which performs ShiftRows inside the
                        // table lookups.
                        int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff]
                                ^ te3[s3 >>> 24] ^ roundKeys[k];
                        int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff]
                                ^ te3[s0 >>> 24] ^ roundKeys[k + 1];
                        int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff]
                                ^ te3[s1 >>> 24] ^ roundKeys[k + 2];
                        int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff]
                                ^ te3[s2 >>> 24] ^ roundKeys[k + 3];
                        int next = k + 4;
                        s0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                                ^ roundKeys[next];
                        s1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24]
                                ^ roundKeys[next + 1];
                        s2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
                                ^ roundKeys[next + 2];
                        s3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                                ^ roundKeys[next + 3];
                    }
                    // The ninth round uses words 36 to 39.
                    int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24]
                            ^ roundKeys[k];
                    int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24]
                            ^ roundKeys[k + 1];
                    int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24]
                            ^ roundKeys[k + 2];
                    int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24]
                            ^ roundKeys[k + 3];
                    int last = k + 4;
                    // The last round skips MixColumns, so it uses plain S-box bytes and adds words
                    // 40 to 43; the result replaces the block, so each eight-character chunk uses
                    // the encryption of the previous keystream block.
                    block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last + 0];
                    block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
                    block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
                    block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                // Each word covers two characters, the high half first, because the char cast
                // keeps the low 16 bits; i = 9 uses the low half of block0 from the second
                // keystream block.
                switch (i % 8) {
                    case 0:
                        cs[i] = (char) (block0 >> 16 ^ cs[i]);
                        break;
                    case 1:
                        cs[i] = (char) (block0 ^ cs[i]);
                        break;
                    case 2:
                        cs[i] = (char) (block1 >> 16 ^ cs[i]);
                        break;
                    case 3:
                        cs[i] = (char) (block1 ^ cs[i]);
                        break;
                    case 4:
                        cs[i] = (char) (block2 >> 16 ^ cs[i]);
                        break;
                    case 5:
                        cs[i] = (char) (block2 ^ cs[i]);
                        break;
                    case 6:
                        cs[i] = (char) (block3 >> 16 ^ cs[i]);
                        break;
                    case 7:
                        cs[i] = (char) (block3 ^ cs[i]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ignored) {
        }
        // If the loop throws, the characters changed so far are returned and the rest are left as
        // they were.
        return new String(cs);
    }
}
