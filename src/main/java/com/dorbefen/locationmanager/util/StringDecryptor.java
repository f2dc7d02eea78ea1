/*
 * Turns stored strings into text by XORing each char with a key stream from an AES-128 block
 * cipher, where each new block is the encryption of the previous one. On the first decrypt call,
 * buildTables derives the S-box, four round lookup tables, round constants and the key schedule.
 * It stores them with an initial block mask in the static decryptionTables array, and
 * locateCallerIndex then records a stack depth in slot 7. Each decrypt seeds its first block from
 * the hash of the class and method name found at that depth of the current stack, so the output
 * depends on where decrypt is called from.
 */
package com.dorbefen.locationmanager.util;

public class StringDecryptor {
    /**
     * A negative left shift is masked to 32 - distance, so this is a true rotation;
     * rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Passes each of the four bytes of word through sBox and puts it back in place; the top byte
     * needs no mask because shifting by 24 drops the sign-extension bits.
     */
    private static final int subWord(byte[] sBox, int word) {
        return sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8
                | (sBox[word >> 16 & 0xff] & 0xff) << 16 | sBox[word >> 24 & 0xff] << 24;
    }

    /**
     * Builds every table the cipher needs from scratch, using arithmetic in GF(2^8) with the
     * reduction polynomial 0x11B (283).
     */
    private static final void buildTables() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        // powers[i] holds 3^i in the field: bit ^ (bit << 1) multiplies by 3, and the (bit >>> 7)
        // * 283 term reduces overflow past eight bits, giving 1, 3, 5, 15, 17 and so on.
        for (int i = 0, bit = 1; i < 256; i++) {
            powers[i] = bit;
            bit ^= (bit << 1 ^ (bit >>> 7) * 283);
        }
        // Zero has no inverse, so its entry is set directly to the affine constant 0x63.
        sBox[0] = 99;
        int index = 0;
        do {
            // powers[255 - index] is the inverse of powers[index] because 3^255 = 1; copying it
            // into bits 8..15 lets the right shifts act as eight-bit rotations in the affine
            // transform.
            int inverse = powers[255 - index];
            int doubled = inverse | inverse << 8;
            sBox[powers[index]] = (byte)(doubled ^ (doubled >> 4 ^ doubled >> 5
                    ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            index++;
        } while (index < 255);
        index = 0;
        do {
            // One mixed column per byte, with bytes 2s, s, s, 3s from low to high; table1..table3
            // hold the same word rotated left by one, two and three bytes, so a round needs only
            // lookups and XORs.
            int substituted = sBox[index] & 0xff;
            int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
            int column = (substituted ^ times2) << 24 ^ substituted << 16 ^ substituted << 8 ^ times2;
            column &= ~0;
            table0[index] = column;
            table1[index] = column << 8 | column >>> -8;
            table2[index] = column << 16 | column >>> -16;
            table3[index] = column << 24 | column >>> -24;
            index++;
        } while (index < 256);
        // Round constants are successive doublings in the field (1, 2, 4 ... 0x80, 0x1B ...);
        // thirty are made, but a four-word key uses only the first ten.
        int roundConstant = 1;
        index = 0;
        do {
            roundConstants[index] = roundConstant;
            int shifted = roundConstant << 1;
            roundConstant = shifted ^ (roundConstant >>> 7) * 283;
            index++;
        } while (index < 30);
        // Cipher key bytes (placeholder).
        byte[] userKey = new byte[16];
        int wordIndex = 0;
        // Four 32-bit key words give ten rounds and a 44-word schedule: four words per round plus
        // the initial four.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] keySchedule = new int[(rounds + 1) * 4];
        // Key bytes are packed little-endian, with byte 0 in the low bits, matching how the round
        // code picks bytes out of each word.
        for (int offset = 0; offset < 16; offset += 4) {
            keySchedule[(wordIndex >> 2) * 4 + wordIndex & 3]
                    = userKey[offset] & 0xff | (userKey[offset + 1] & 0xff) << 8
                    | (userKey[offset + 2] & 0xff) << 16 | userKey[offset + 3] << 24;
            wordIndex++;
        }
        // Each index expression (word >> 2) * 4 + (word & 3) equals word. Every fourth word takes
        // the previous word rotated one byte, substituted and XORed with a round constant; the
        // keyWords > 6 branch only serves longer keys and is not taken with four words.
        for (int word = keyWords; word < 4 * (rounds + 1); word++) {
            int temp = keySchedule[(word - 1 >> 2) * 4 + (word - 1 & 3)];
            if (word % keyWords == 0)
                temp = (subWord(sBox, rotateRight(temp, 8))
                        ^ roundConstants[word / keyWords - 1]);
            else if (keyWords > 6 && word % keyWords == 4)
                temp = subWord(sBox, temp);
            keySchedule[(word >> 2) * 4 + (word & 3)]
                    = (keySchedule[(word - keyWords >> 2) * 4 + (word - keyWords & 3)]
                    ^ temp);
        }
        // Counter mask combined with the caller hash (placeholder).
        int[] counterMask = {0, 0, 0, 0};
        // Slot 7 receives the caller frame index.
        decryptionTables = new Object[]{sBox, table0, table1, table2, table3, keySchedule,
                counterMask, null};
        // Must run after decryptionTables is assigned, because it writes slot 7 of that array.
        locateCallerIndex();
    }

    /**
     * Walks the current stack from frame 1 until it finds a frame whose class name plus method
     * name hashes to the stored constant, and records that frame's index for decrypt to read.
     */
    private static final void locateCallerIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            for (int frame = 1; frame < length; frame++) {
                StringBuilder stringbuilder = new StringBuilder();
                try {
                    stringbuilder.append(stackTrace[frame].getClassName());
                    stringbuilder.append(stackTrace[frame].getMethodName());
                } catch (Exception exception) {
                    // If reading a frame's names throws, slot 7 falls back to 4, but the finally
                    // block still checks the partial name and the scan goes on.
                    decryptionTables[7] = 4;
                } finally {
                    // Frame whose class and method name hash to this value.
                    if (stringbuilder.toString().hashCode() == -743582898) {
                        decryptionTables[7] = frame;
                        return;
                    }
                }
            }
        } catch (Exception exception) {
            // An exception from getStackTrace or the loop itself falls back to index 3.
            decryptionTables[7] = 3;
        }
    }

    static final String decrypt(String string) {
        if (decryptionTables == null) {
            buildTables();
        }
        // The frame is looked up afresh on each call at the depth found during setup, so calling
        // from another method or nesting depth changes callerHash and every output char.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerHash = (stackTrace[(int) decryptionTables[7]].getClassName()
                + stackTrace[(int) decryptionTables[7]].getMethodName()).hashCode();
        int[] counterMask = (int[]) decryptionTables[6];
        // All four words of the first input block start from the same hash and differ only by
        // counterMask.
        int block0 = callerHash ^ counterMask[0];
        int block1 = callerHash ^ counterMask[1];
        int block2 = callerHash ^ counterMask[2];
        int block3 = callerHash ^ counterMask[3];
        int[] keySchedule = ((int[]) decryptionTables[5]);
        int[] table0 = ((int[]) decryptionTables[1]);
        int[] table1 = ((int[]) decryptionTables[2]);
        int[] table2 = ((int[]) decryptionTables[3]);
        int[] table3 = ((int[]) decryptionTables[4]);
        byte[] sBox = ((byte[]) decryptionTables[0]);
        char[] cs = string.toCharArray();
        int length = cs.length;
        for (int i = 0; i < length; i++) {
            // Every 8 chars, encrypt the counter block to get the next key stream.
            if (i % 8 == 0) {
                // The block being encrypted is the previous output, so each eight-char chunk uses
                // the encryption of the chunk before it; s0..s3 first take the initial round key.
                int s0 = block0 ^ keySchedule[0];
                int s1 = block1 ^ keySchedule[1];
                int s2 = block2 ^ keySchedule[2];
                int s3 = block3 ^ keySchedule[3];
                int round;
                // Each pass does two table rounds, keyed at round and round + 4; four passes (4,
                // 12, 20, 28) give eight rounds and leave round at 36.
                for (round = 4; round < 36; round += 8) {
                    int t0 = (table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff]
                            ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                            ^ keySchedule[round]);
                    int t1 = (table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff]
                            ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                            ^ keySchedule[round + 1]);
                    int t2 = (table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff]
                            ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                            ^ keySchedule[round + 2]);
                    int t3 = (table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff]
                            ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                            ^ keySchedule[round + 3]);
                    int next = round + 4;
                    s0 = (table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff]
                            ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                            ^ keySchedule[next]);
                    s1 = (table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff]
                            ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                            ^ keySchedule[next + 1]);
                    s2 = (table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff]
                            ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                            ^ keySchedule[next + 2]);
                    s3 = (table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff]
                            ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                            ^ keySchedule[next + 3]);
                }
                // A ninth table round uses keys 36..39; the final round below uses plain S-box
                // lookups without column mixing, and keys 40..43 end the 44-word schedule.
                int t0 = (table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff]
                        ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                        ^ keySchedule[round]);
                int t1 = (table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff]
                        ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                        ^ keySchedule[round + 1]);
                int t2 = (table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff]
                        ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                        ^ keySchedule[round + 2]);
                int t3 = (table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff]
                        ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                        ^ keySchedule[round + 3]);
                int last = round + 4;
                block0 = ((sBox[t0 & 0xff] & 0xff)
                        ^ (sBox[t1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[t2 >> 16 & 0xff] & 0xff) << 16
                        ^ sBox[t3 >>> 24] << 24 ^ keySchedule[last + 0]);
                block1 = ((sBox[t1 & 0xff] & 0xff)
                        ^ (sBox[t2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[t3 >> 16 & 0xff] & 0xff) << 16
                        ^ sBox[t0 >>> 24] << 24 ^ keySchedule[last + 1]);
                block2 = ((sBox[t2 & 0xff] & 0xff)
                        ^ (sBox[t3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[t0 >> 16 & 0xff] & 0xff) << 16
                        ^ sBox[t1 >>> 24] << 24 ^ keySchedule[last + 2]);
                block3 = ((sBox[t3 & 0xff] & 0xff)
                        ^ (sBox[t0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sBox[t1 >> 16 & 0xff] & 0xff) << 16
                        ^ sBox[t2 >>> 24] << 24 ^ keySchedule[last + 3]);
            }
            // Each 32-bit word supplies two chars, high half first and then low half, since the
            // char cast keeps only the low 16 bits; for example, i = 9 uses the low half of block0
            // from the second key-stream block.
            switch (i % 8) {
                case 0:
                    cs[i] = (char)(cs[i] ^ block0 >> 16);
                    break;
                case 1:
                    cs[i] = (char)(cs[i] ^ block0);
                    break;
                case 2:
                    cs[i] = (char)(cs[i] ^ block1 >> 16);
                    break;
                case 3:
                    cs[i] = (char)(cs[i] ^ block1);
                    break;
                case 4:
                    cs[i] = (char)(cs[i] ^ block2 >> 16);
                    break;
                case 5:
                    cs[i] = (char)(cs[i] ^ block2);
                    break;
                case 6:
                    cs[i] = (char)(cs[i] ^ block3 >> 16);
                    break;
                case 7:
                    cs[i] = (char)(cs[i] ^ block3);
            }
        }
        String s = new String(cs);
        return s;
    }

    /**
     * Stays null until the first decrypt; slots 0-4 hold sBox and table0..table3, slot 5 the key
     * schedule and slot 6 the block mask.
     */
    private static Object[] decryptionTables = null;
}
