/*
 * Turns a string into another of the same length by XORing each 16-bit char with a keystream from
 * AES-128 encryption of a 128-bit block. On first use, a9729 builds the S-box, four round tables
 * and expanded round keys into the shared keys array, then findCallerIndex stores a stack depth in
 * its last slot. Each decrypt call hashes the class and method name found at that depth of its own
 * stack, mixes the hash into the starting block, and encrypts the block again every eight chars.
 * Because the step is an XOR, running it twice from the same call site returns the input.
 */
package com.dorbefen.locationmanager.scheduler;

public class ScheduleJobService$ScheduleJobService {

    // [0] s-box, [1..4] round tables, [5] round keys, [6] initial block, [7] caller frame index
    private static Object[] keys;

    private static final int rotateRight(int value, int distance) {
        // Java keeps only the low five bits of a shift count, so shifting left by -distance shifts
        // by 32 - distance; for distance 8 the low byte moves to the top.
        return value >>> distance | value << -distance;
    }

    private static final int subWord(byte[] sBox, int word) {
        // Applies the S-box to each byte of a little-endian word; the top byte skips the 0xff mask
        // because shifting by 24 pushes its sign bits out.
        return sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8 | (sBox[word >> 16 & 0xff] & 0xff) << 16
                | sBox[word >> 24 & 0xff] << 24;
    }

    // Builds the lookup tables and round keys used by decrypt. The name of this method takes part in
    // the frame lookup done by findCallerIndex.
    private static final void a9729() {
        int[] powers = new int[256];
        byte[] subByte = new byte[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] t4 = new int[256];
        int[] rcon = new int[30];

        int x = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = x;
            // Multiplies x by 3 in GF(2^8) with the AES polynomial 283 (0x11B); the (x >>> 7) *
            // 283 term clears bit 8 when set, so x stays a byte: 1, 3, 5, 15, and so on through
            // all 255 nonzero bytes.
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        // Zero has no inverse, so its entry gets 0x63, the affine constant, directly.
        subByte[0] = 99;
        try {
            for (int i = 0; i < 255; i++) {
                // powers[255 - i] is the inverse of powers[i], since 3^i times 3^(255-i) is 3^255
                // = 1.
                int j = powers[255 - i];
                // Doubling the byte into 16 bits makes the right shifts by 4 to 7 act as left
                // rotations of the low byte by 4, 3, 2 and 1, giving the AES affine transform; the
                // byte cast keeps the low 8 bits.
                int inv = j | j << 8;
                subByte[powers[i]] = (byte) (inv ^ (inv >> 4 ^ inv >> 5 ^ inv >> 6 ^ inv >> 7) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                int j = subByte[i] & 0xff;
                int j2 = j << 1 ^ (j >>> 7) * 283;
                // Packs 2·s low, s in the middle two bytes and 3·s (j ^ j2) on top, a MixColumns
                // column for little-endian words; t2 to t4 are this word rotated left by 8, 16 and
                // 24.
                int m = (j ^ j2) << 24 ^ j << 16 ^ j << 8 ^ j2;
                t1[i] = m;
                t2[i] = m << 8 | m >>> -8;
                t3[i] = m << 16 | m >>> -16;
                t4[i] = m << 24 | m >>> -24;
            }
            int r = 1;
            // Round constants 1, 2, 4 and on, doubling in GF(2^8); key expansion reads only the
            // first ten.
            for (int i = 0; i < 30; i++) {
                rcon[i] = r;
                r = r << 1 ^ (r >>> 7) * 283;
            }
        } catch (Exception e) {
        }

        // Placeholder key bytes.
        byte[] key = new byte[16];

        // Four key words give ten rounds and (10 + 1) * 4 = 44 round-key words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] key2 = new int[(rounds + 1) * 4];
        try {
            int word = 0;
            for (int i = 0; i < 16; i += 4) {
                // Since + binds before &, the index is ((word >> 2) * 4 + word) & 3, which for
                // word 0 to 3 is just word.
                key2[(word >> 2) * 4 + word & 3] = key[i] & 0xff | (key[i + 1] & 0xff) << 8
                        | (key[i + 2] & 0xff) << 16 | key[i + 3] << 24;
                word++;
            }
            // + binds before <<, so this is 11 << 2 = 44.
            int kwLen = rounds + 1 << 2;
            for (int i = keyWords; i < kwLen; i++) {
                int key3 = key2[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                // Every fourth word gets RotWord (a right rotation by 8 on little-endian words),
                // SubWord and rcon[i / 4 - 1]; for i = 4 that is rcon[0] = 1.
                if (i % keyWords == 0) {
                    key3 = subWord(subByte, rotateRight(key3, 8)) ^ rcon[i / keyWords - 1];
                } else if (keyWords > 6 && i % keyWords == 4) {
                    key3 = subWord(subByte, key3);
                }
                // Each new word is the word four places back XOR the transformed previous word.
                key2[(i >> 2) * 4 + (i & 3)] = key2[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ key3;
            }
        } catch (Exception e) {
        }

        // Placeholder initial block.
        int[] initialBlock = new int[4];

        Object[] tables = new Object[8];
        tables[0] = subByte;
        tables[1] = t1;
        tables[2] = t2;
        tables[3] = t3;
        tables[4] = t4;
        tables[5] = key2;
        tables[6] = initialBlock;
        keys = tables;
        // Called last because it writes slot 7 of the array just stored in keys.
        findCallerIndex();
    }

    // Finds the stack depth of the frame whose class and method name hash to a known value, so that
    // decrypt reads its caller's frame at that same depth.
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stackArr = Thread.currentThread().getStackTrace();
            int stackSize = stackArr.length;
            int targetHash = 1989722503;
            // Frame 0 is getStackTrace itself, so the scan starts at 1 and stops at the first
            // frame whose class plus method name has this String hash.
            for (int k = 1; k < stackSize; k++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(stackArr[k].getClassName()).append(stackArr[k].getMethodName());
                } catch (Exception e) {
                    keys[7] = 4;
                } finally {
                    // The finally block runs even after the catch, so every frame is tested and a
                    // match overrides the fallback 4.
                    if (sb.toString().hashCode() == targetHash) {
                        keys[7] = k;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Stored only if reading the stack itself throws.
            keys[7] = 3;
        }
    }

    static final String decrypt(String str) {
        if (keys == null) {
            a9729();
        }
        StackTraceElement[] stackTraceArr = Thread.currentThread().getStackTrace();
        // The key depends on the class and method name at the stored depth of this call's stack,
        // so one input gives different output at different call sites.
        int i = (stackTraceArr[((Integer) keys[7]).intValue()].getClassName()
                + stackTraceArr[((Integer) keys[7]).intValue()].getMethodName()).hashCode();

        int[] initialBlock = (int[]) keys[6];
        // The same hash is XORed into all four words of the initial block.
        int k1 = i ^ initialBlock[0];
        int k2 = i ^ initialBlock[1];
        int k3 = i ^ initialBlock[2];
        int k4 = i ^ initialBlock[3];

        int[] k = (int[]) keys[5];
        int[] t1 = (int[]) keys[1];
        int[] t2 = (int[]) keys[2];
        int[] t3 = (int[]) keys[3];
        int[] t4 = (int[]) keys[4];
        byte[] sBox = (byte[]) keys[0];
        char[] buf = str.toCharArray();

        try {
            int length = buf.length;
            for (int index = 0; index < length; index++) {
                // Every 8 chars the 128-bit block is encrypted again to give the next keystream block.
                if (index % 8 == 0) {
                    // Initial AddRoundKey with round-key words 0 to 3.
                    int j1 = k1 ^ k[0];
                    int j2 = k2 ^ k[1];
                    int j3 = k3 ^ k[2];
                    int j4 = k4 ^ k[3];
                    int round;
                    // Each pass does two full rounds; round takes 4, 12, 20 and 28, eight rounds
                    // in all, leaving round at 36.
                    for (round = 4; round < 36; round += 8) {
                        int n1 = t1[j1 & 0xff] ^ t2[j2 >> 8 & 0xff] ^ t3[j3 >> 16 & 0xff] ^ t4[j4 >>> 24] ^ k[round];
                        int n2 = t1[j2 & 0xff] ^ t2[j3 >> 8 & 0xff] ^ t3[j4 >> 16 & 0xff] ^ t4[j1 >>> 24] ^ k[round + 1];
                        int n3 = t1[j3 & 0xff] ^ t2[j4 >> 8 & 0xff] ^ t3[j1 >> 16 & 0xff] ^ t4[j2 >>> 24] ^ k[round + 2];
                        int n4 = t1[j4 & 0xff] ^ t2[j1 >> 8 & 0xff] ^ t3[j2 >> 16 & 0xff] ^ t4[j3 >>> 24] ^ k[round + 3];
                        int next = round + 4;
                        j1 = t1[n1 & 0xff] ^ t2[n2 >> 8 & 0xff] ^ t3[n3 >> 16 & 0xff] ^ t4[n4 >>> 24] ^ k[next];
                        j2 = t1[n2 & 0xff] ^ t2[n3 >> 8 & 0xff] ^ t3[n4 >> 16 & 0xff] ^ t4[n1 >>> 24] ^ k[next + 1];
                        j3 = t1[n3 & 0xff] ^ t2[n4 >> 8 & 0xff] ^ t3[n1 >> 16 & 0xff] ^ t4[n2 >>> 24] ^ k[next + 2];
                        j4 = t1[n4 & 0xff] ^ t2[n1 >> 8 & 0xff] ^ t3[n2 >> 16 & 0xff] ^ t4[n3 >>> 24] ^ k[next + 3];
                    }
                    // Ninth full round, with words 36 to 39.
                    int n = t1[j1 & 0xff] ^ t2[j2 >> 8 & 0xff] ^ t3[j3 >> 16 & 0xff] ^ t4[j4 >>> 24] ^ k[round];
                    int n11 = t1[j2 & 0xff] ^ t2[j3 >> 8 & 0xff] ^ t3[j4 >> 16 & 0xff] ^ t4[j1 >>> 24] ^ k[round + 1];
                    int n21 = t1[j3 & 0xff] ^ t2[j4 >> 8 & 0xff] ^ t3[j1 >> 16 & 0xff] ^ t4[j2 >>> 24] ^ k[round + 2];
                    int n31 = t1[j4 & 0xff] ^ t2[j1 >> 8 & 0xff] ^ t3[j2 >> 16 & 0xff] ^ t4[j3 >>> 24] ^ k[round + 3];
                    int last = round + 4;
                    // Final round uses only the S-box and words 40 to 43; its output replaces k1
                    // to k4, so the next block encrypts the previous keystream block.
                    k1 = sBox[n & 0xff] & 0xff ^ (sBox[n11 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[n21 >> 16 & 0xff] & 0xff) << 16 ^ sBox[n31 >>> 24] << 24 ^ k[last + 0];
                    k2 = sBox[n11 & 0xff] & 0xff ^ (sBox[n21 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[n31 >> 16 & 0xff] & 0xff) << 16 ^ sBox[n >>> 24] << 24 ^ k[last + 1];
                    k3 = sBox[n21 & 0xff] & 0xff ^ (sBox[n31 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[n >> 16 & 0xff] & 0xff) << 16 ^ sBox[n11 >>> 24] << 24 ^ k[last + 2];
                    k4 = sBox[n31 & 0xff] & 0xff ^ (sBox[n >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[n11 >> 16 & 0xff] & 0xff) << 16 ^ sBox[n21 >>> 24] << 24 ^ k[last + 3];
                }

                try {
                    // Each keystream word covers two chars, high 16 bits then low 16 bits, and the
                    // char cast keeps the low 16 bits; index 9 gives 9 % 8 = 1, the low half of k1
                    // from the second block.
                    switch (index % 8) {
                        case 0:
                            buf[index] = (char) (k1 >> 16 ^ buf[index]);
                            break;
                        case 1:
                            buf[index] = (char) (k1 ^ buf[index]);
                            break;
                        case 2:
                            buf[index] = (char) (k2 >> 16 ^ buf[index]);
                            break;
                        case 3:
                            buf[index] = (char) (k2 ^ buf[index]);
                            break;
                        case 4:
                            buf[index] = (char) (k3 >> 16 ^ buf[index]);
                            break;
                        case 5:
                            buf[index] = (char) (k3 ^ buf[index]);
                            break;
                        case 6:
                            buf[index] = (char) (k4 >> 16 ^ buf[index]);
                            break;
                        case 7:
                            buf[index] = (char) (k4 ^ buf[index]);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e2) {
                }
            }
        } catch (Exception e) {
        }
        return new String(buf);
    }
}
