/*
 * Turns an encoded string back into text by XORing each char with a keystream. The lookup tables
 * are built once, lazily, into the static tables array. The keystream seed is the hash of the
 * class and method name of the stack frame whose index is kept in tables[7], so the output for a
 * given input depends on where decrypt is called from. The seed is run through ten table-driven
 * rounds to give 128 fresh bits for every eight characters.
 */
package com.dorbefen.locationmanager.geofence;

public class StringDecryptor {
    /**
     * Slot 0 holds the byte substitution table, slots 1 to 4 the four rotated word tables, slot 5
     * the 44 expanded round words, slot 6 the four mask words, and slot 7 the frame index as an
     * Integer.
     */
    private static Object[] tables;

    static final String decrypt(String encoded) {
        if (tables == null) {
            initTables();
        }
        // Calling decrypt from a different method or class changes k and therefore the whole
        // keystream.
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        String k = ste[((Integer)tables[7]).intValue()].getClassName() + ste[((Integer)tables[7]).intValue()].getMethodName();
        int h = k.hashCode();
        int[] m = (int[])tables[6];
        int state0 = h ^ m[0];
        int state1 = h ^ m[1];
        int state2 = h ^ m[2];
        int state3 = h ^ m[3];
        int[] w = (int[])tables[5];
        int[] Te0 = (int[])tables[1];
        int[] Te1 = (int[])tables[2];
        int[] Te2 = (int[])tables[3];
        int[] Te3 = (int[])tables[4];
        byte[] S = (byte[])tables[0];
        char[] buffer = encoded.toCharArray();
        int length = buffer.length;
        for (int i = 0; i < length; i++) {
            // Encrypt the state again for every eight characters
            if (i % 8 == 0) {
                // Each refresh XORs the state with w[0..3]. The loop then runs with offset 4, 12,
                // 20 and 28, each pass doing two rounds, which gives eight rounds. One more full
                // round follows with w[36..39], and then a substitution-only round with w[40..43].
                int t0 = state0 ^ w[0];
                int t1 = state1 ^ w[1];
                int t2 = state2 ^ w[2];
                int t3 = state3 ^ w[3];
                int offset = 4;
                while (offset < 36) {
                    int s0 = Te0[t0 & 255] ^ Te1[t1 >> 8 & 255] ^ Te2[t2 >> 16 & 255] ^ Te3[t3 >>> 24] ^ w[offset];
                    int s1 = Te0[t1 & 255] ^ Te1[t2 >> 8 & 255] ^ Te2[t3 >> 16 & 255] ^ Te3[t0 >>> 24] ^ w[offset + 1];
                    int s2 = Te0[t2 & 255] ^ Te1[t3 >> 8 & 255] ^ Te2[t0 >> 16 & 255] ^ Te3[t1 >>> 24] ^ w[offset + 2];
                    int s3 = Te0[t3 & 255] ^ Te1[t0 >> 8 & 255] ^ Te2[t1 >> 16 & 255] ^ Te3[t2 >>> 24] ^ w[offset + 3];
                    offset += 4;
                    t0 = Te0[s0 & 255] ^ Te1[s1 >> 8 & 255] ^ Te2[s2 >> 16 & 255] ^ Te3[s3 >>> 24] ^ w[offset];
                    t1 = Te0[s1 & 255] ^ Te1[s2 >> 8 & 255] ^ Te2[s3 >> 16 & 255] ^ Te3[s0 >>> 24] ^ w[offset + 1];
                    t2 = Te0[s2 & 255] ^ Te1[s3 >> 8 & 255] ^ Te2[s0 >> 16 & 255] ^ Te3[s1 >>> 24] ^ w[offset + 2];
                    t3 = Te0[s3 & 255] ^ Te1[s0 >> 8 & 255] ^ Te2[s1 >> 16 & 255] ^ Te3[s2 >>> 24] ^ w[offset + 3];
                    offset += 4;
                }
                int s02 = Te0[t0 & 255] ^ Te1[t1 >> 8 & 255] ^ Te2[t2 >> 16 & 255] ^ Te3[t3 >>> 24] ^ w[offset];
                int s12 = Te0[t1 & 255] ^ Te1[t2 >> 8 & 255] ^ Te2[t3 >> 16 & 255] ^ Te3[t0 >>> 24] ^ w[offset + 1];
                int s22 = Te0[t2 & 255] ^ Te1[t3 >> 8 & 255] ^ Te2[t0 >> 16 & 255] ^ Te3[t1 >>> 24] ^ w[offset + 2];
                int s32 = Te0[t3 & 255] ^ Te1[t0 >> 8 & 255] ^ Te2[t1 >> 16 & 255] ^ Te3[t2 >>> 24] ^ w[offset + 3];
                int last = offset + 4;
                // The last round uses only S, with no word tables; the & 255 masks stop sign
                // extension of the byte values, and on the top byte the shift by 24 pushes the
                // sign bits out.
                state0 = (((S[s02 & 255] & 255) ^ ((S[s12 >> 8 & 255] & 255) << 8)) ^ ((S[s22 >> 16 & 255] & 255) << 16)) ^ (S[s32 >>> 24] << 24);
                state0 ^= w[last + 0];
                state1 = (((S[s12 & 255] & 255) ^ ((S[s22 >> 8 & 255] & 255) << 8)) ^ ((S[s32 >> 16 & 255] & 255) << 16)) ^ (S[s02 >>> 24] << 24);
                state1 ^= w[last + 1];
                state2 = (((S[s22 & 255] & 255) ^ ((S[s32 >> 8 & 255] & 255) << 8)) ^ ((S[s02 >> 16 & 255] & 255) << 16)) ^ (S[s12 >>> 24] << 24);
                state2 ^= w[last + 2];
                state3 = (((S[s32 & 255] & 255) ^ ((S[s02 >> 8 & 255] & 255) << 8)) ^ ((S[s12 >> 16 & 255] & 255) << 16)) ^ (S[s22 >>> 24] << 24);
                state3 ^= w[last + 3];
            }
            // Each state word supplies two chars, its high half at even positions and its low half
            // at odd ones, and the cast keeps the low 16 bits. For example, i = 10 gives case 2
            // and takes state1 >> 16 from the second refresh. Because this is an XOR, running the
            // same input twice with the same seed gives the input back.
            switch (i % 8) {
                case 0:
                    buffer[i] = (char)(buffer[i] ^ (state0 >> 16));
                    break;
                case 1:
                    buffer[i] = (char)(buffer[i] ^ state0);
                    break;
                case 2:
                    buffer[i] = (char)(buffer[i] ^ (state1 >> 16));
                    break;
                case 3:
                    buffer[i] = (char)(buffer[i] ^ state1);
                    break;
                case 4:
                    buffer[i] = (char)(buffer[i] ^ (state2 >> 16));
                    break;
                case 5:
                    buffer[i] = (char)(buffer[i] ^ state2);
                    break;
                case 6:
                    buffer[i] = (char)(buffer[i] ^ (state3 >> 16));
                    break;
                case 7:
                    buffer[i] = (char)(buffer[i] ^ state3);
                    break;
            }
        }
        return new String(buffer);
    }

    private static final void initTables() {
        int[] exp = new int[256];
        byte[] s = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int x = 1;
        for (int i = 0; i < 256; i++) {
            exp[i] = x;
            // x always stays below 256, so x >>> 7 is 0 or 1; when bit 7 was set, the XOR with 283
            // removes the overflow.
            x = (x ^ (x << 1)) ^ (((x >>> 7) * 283));
        }
        // s[0] is set on its own because the loop fills only the 255 indices exp[0..254], all of
        // them nonzero.
        s[0] = 99;
        for (int i = 0; i < 255; i++) {
            x = exp[255 - i];
            x |= x << 8;
            s[exp[i]] = (byte)((x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7)) ^ 99);
        }
        for (int i = 0; i < 256; i++) {
            x = s[i] & 255;
            int y = (x << 1) ^ (((x >>> 7) * 283));
            // The word packs x ^ y, x, x and y into its four bytes, from high to low.
            int local1 = (((x ^ y) << 24) ^ (x << 16) ^ (x << 8) ^ y) & -1;
            t0[i] = local1;
            // Java uses only the low five bits of a shift count, so >>> -8 shifts by 24, which
            // makes each entry a left rotation of t0 by 8, 16 or 24 bits.
            t1[i] = (local1 << 8) | ((local1 >>> -8));
            t2[i] = (local1 << 16) | ((local1 >>> -16));
            t3[i] = (local1 << 24) | ((local1 >>> -24));
        }
        int x2 = 1;
        // Thirty values are made, but key expansion reads only rcon[0..9], because (i / 4) - 1
        // reaches 9 at i = 40.
        for (int i = 0; i < 30; i++) {
            rcon[i] = x2;
            x2 = (x2 << 1) ^ (((x2 >>> 7) * 283));
        }
        byte[] key = new byte[16];
        key[0] = 0;
        key[1] = 0;
        key[2] = 0;
        key[3] = 0;
        key[4] = 0;
        key[5] = 0;
        key[6] = 0;
        key[7] = 0;
        key[8] = 0;
        key[9] = 0;
        key[10] = 0;
        key[11] = 0;
        key[12] = 0;
        key[13] = 0;
        key[14] = 0;
        key[15] = 0;
        int rk0 = 4;
        // With four key words, KC is 10 and w holds (10 + 1) * 4 = 44 words.
        int KC = rk0 + 6;
        int[] w = new int[(KC + 1) << 2];
        int offset = 0;
        int wordIndex = offset;
        // Packs the 16 key bytes into four words, least significant byte first.
        while (offset < 16) {
            w[wordIndex] = ((((key[offset] & 255) | ((key[offset + 1] & 255) << 8)) | ((key[offset + 2] & 255) << 16)) | (key[offset + 3] << 24));
            offset += 4;
            wordIndex++;
        }
        int t = (KC + 1) << 2;
        for (int i = rk0; i < t; i++) {
            int tmp = w[i - 1];
            // Every fourth word is rotated right by 8, substituted byte by byte and XORed with a
            // round constant; since rk0 is 4, the rk0 > 6 branch is never taken.
            if (i % rk0 == 0) {
                tmp = substituteWord(s, rotateRight(tmp, 8)) ^ rcon[(i / rk0) - 1];
            } else {
                if (rk0 > 6 && i % rk0 == 4) {
                    tmp = substituteWord(s, tmp);
                }
            }
            w[i] = w[i - rk0] ^ tmp;
        }
        int[] M = new int[]{0, 0, 0, 0};
        Object[] obj = new Object[8];
        obj[0] = s;
        obj[1] = t0;
        obj[2] = t1;
        obj[3] = t2;
        obj[4] = t3;
        obj[5] = w;
        obj[6] = M;
        tables = obj;
        // This runs last because it writes tables[7], which needs tables already assigned.
        findCallerIndex();
    }

    /**
     * Walks the current stack from index 1, hashing each frame's class name plus method name, and
     * stores the first matching index in tables[7]. It falls back to 4 when building a name throws
     * and to 3 when the walk itself throws.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Hash of the class and method name of the frame to look for
            int h = -871866280;
            int sl = stackTrace.length;
            for (int i = 1; i < sl; i++) {
                StringBuilder test = new StringBuilder();
                try {
                    test.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    tables[7] = Integer.valueOf(4);
                }
                if (test.toString().hashCode() == h) {
                    tables[7] = Integer.valueOf(i);
                    return;
                }
            }
        } catch (Exception e) {
            tables[7] = Integer.valueOf(3);
        }
    }

    /**
     * Applies the byte table to each of the word's four bytes; the top byte is left unmasked
     * because the shift by 24 already discards its sign bits.
     */
    private static final int substituteWord(byte[] bArray, int w) {
        try {
            return ((bArray[w & 255] & 255) | ((bArray[w >> 8 & 255] & 255) << 8)) | ((bArray[w >> 16 & 255] & 255) << 16) | (bArray[w >> 24 & 255] << 24);
        } catch (Exception e) {
            return bArray[w & 127] >> 8;
        }
    }

    /**
     * For example, rotateRight(x, 8) moves the low byte of x to the top and shifts the other three
     * bytes down.
     */
    private static final int rotateRight(int x, int dist) {
        return (x >>> dist) | (x << (32 - dist));
    }
}
