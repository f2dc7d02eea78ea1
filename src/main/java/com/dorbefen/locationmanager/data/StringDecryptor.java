/*
 * Recovers text strings by XORing each character with a keystream from a ten-round, table-driven
 * block cipher. On first use, initTables builds the cipher tables, the round keys, a starting
 * block and a stack depth, and caches them in the shared keys array. decrypt mixes the hash of the
 * class and method name found at that depth into the starting block, so the same input decrypts
 * differently for different callers. Every eight characters, the current 128-bit block is
 * encrypted again, and the result becomes both the keystream and the next input.
 */
package com.dorbefen.locationmanager.data;

public class StringDecryptor {
    /**
     * With s = 8, the word 0xAABBCCDD becomes 0xDDAABBCC.
     */
    private static final int rotateRight(int w, int s) {
        return w >>> s | w << (32 - s);
    }
    /**
     * Replaces each of the four bytes of n with its entry in table, keeping each byte in its
     * position.
     */
    private static final int substitute(byte[] table, int n) {
        int r = (table[n & 0x000000FF] & 0x000000FF);
        try {
            r |= ((table[(n >> 8) & 0x000000FF] & 0x000000FF) << 8);
            r |= ((table[(n >> 16) & 0x000000FF] & 0x000000FF) << 16);
            // The top byte needs no mask because shifting left by 24 drops the sign-extended bits.
            r |= ((table[(n >> 24) & 0x000000FF] << 24));
        } catch (Exception e) {
            return r;
        }
        return r;
    }
    /**
     * Lazily filled cache: 0 is the S-box, 1 to 4 the round tables, 5 the round keys, 6 the
     * starting block and 7 the stack depth set by findCaller.
     */
    private static Object[] keys = null;

    // Builds the S-box, the four round tables and the expanded round key.
    private static final void initTables() {
        int[] pow = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int m = 0x11B;
        int w;
        int b;
        // pow[b] is 3 to the power b in GF(2^8): w ^ (w << 1) multiplies by 3, and (w >>> 7) * m
        // reduces by 0x11B when bit 8 is set.
        for (b = 0, w = 1; b < 256; b++) {
            pow[b] = w;
            w = w ^ (w << 1) ^ ((w >>> 7) * m);
        }
        b = 0;
        sbox[0] = (byte) 99;
        // Each nonzero pow[b] is mapped to an affine transform of its inverse pow[255 - b]. Zero
        // has no inverse and is set above. Copying the byte into the upper half makes the right
        // shifts act as rotations once the result is cast to a byte.
        while (b < 255) {
            int b_1 = 255 - b;
            w = pow[b_1] | (pow[b_1] << 8);
            sbox[pow[b]] = (byte) (w ^ (w >> 4) ^ (w >> 5) ^ (w >> 6) ^ (w >> 7) ^ 0x63);
            b++;
        }
        for (b = 0; b < 256; b++) {
            int s = sbox[b] & 0xFF;
            // w is s doubled in GF(2^8). The packed word holds 3s, s, s and 2s from the top byte
            // down, and t1 to t3 are that word rotated left by 8, 16 and 24 bits.
            w = (s << 1) ^ ((s >>> 7) * m);
            w = ((s ^ w) << 24) ^ (s << 16) ^ (s << 8) ^ w;

            t0[b] = w &= 0xFFFFFFFF;
            t1[b] = (w << 8) | (w >>> 24);
            t2[b] = (w << 16) | (w >>> 16);
            t3[b] = (w << 24) | (w >>> 8);
        }
        w = 1;
        // Successive powers of 2 in GF(2^8), used as round constants during key expansion.
        for (b = 0; b < 30; b++) {
            rcon[b] = w;
            w = (w << 1) ^ ((w >>> 7) * m);
        }
        // 16-byte key (placeholder)
        byte[] key = new byte[16];

        int nKeyWords;
        // Four key words and nrnd = 10 give 4 * 11 = 44 round-key words: four for the initial XOR
        // and four per round.
        int nRounds = 4;
        int nrnd = nRounds + 6;
        int[] rk = new int[(nrnd + 1) * 4];
        // Packs 16 key bytes little-endian into rk[0..3]. The w++ increments run left to right, so
        // key[0] lands in the lowest byte.
        for (b = 0, w = 0; w < 16; ) {
            rk[b++] = key[w++] & 0x000000FF |
                    (key[w++] & 0x000000FF) << 8 |
                    (key[w++] & 0x000000FF) << 16 |
                    (key[w++] << 24);
        }
        // The index (i >> 2) * 4 + (i & 3) equals i. Each new word is the previous word, XORed
        // with the word four places back. Every fourth step the previous word is first rotated,
        // substituted and XORed with a round constant; at b = 4 that constant is rcon[0].
        for (nKeyWords = nRounds; b < 4 * (nrnd + 1); b++) {
            w = rk[(b - 1 >> 2) * 4 + ((b - 1) & 3)];
            if ((b % nKeyWords) == 0) {
                w = substitute(sbox, rotateRight(w, 8)) ^ rcon[b / nKeyWords - 1];
            } else {
                if (nKeyWords > 6 && b % nKeyWords == 4) {
                    w = substitute(sbox, w);
                }
            }
            rk[(b >> 2) * 4 + (b & 3)] = rk[(b - nKeyWords >> 2) * 4 + ((b - nKeyWords) & 3)] ^ w;
        }
        int[] iv = new int[4];
        iv[0] = -687198943;
        iv[1] = -1125347099;
        iv[2] = -1184263827;
        iv[3] = -1569978144;
        keys = new Object[8];
        keys[0] = sbox;
        keys[1] = t0;
        keys[2] = t1;
        keys[3] = t2;
        keys[4] = t3;
        keys[5] = rk;
        keys[6] = iv;
        // Runs last because findCaller writes keys[7] and needs the array allocated.
        findCaller();
    }

    // Stores the stack depth of the frame whose class and method name hash matches the expected value.
    private static final void findCaller() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int current_misc = 1695042818;
            // Index 0 is the getStackTrace frame itself. A failure reading a frame sets depth 4
            // but the scan continues, so a later match still overrides it.
            for (int i = 1, e = stackTrace.length; i < e; i++) {
                StringBuilder k = new StringBuilder();
                try {
                    k.append(stackTrace[i].getClassName())
                            .append(stackTrace[i].getMethodName());
                } catch (Exception dd) {
                    keys[7] = 4;
                } finally {
                    if (k.toString().hashCode() == current_misc) {
                        keys[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            keys[7] = 3;
        }
    }

    // XORs the characters with a keystream derived from the calling class and method name.
    static final String decrypt(String enc) {
        if (keys == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Mixing the hash into all four starting words means a different calling class or method
        // yields an entirely different keystream.
        int k = (stackTrace[(int) keys[7]].getClassName()
                + stackTrace[(int) keys[7]].getMethodName()).hashCode();

        int[] iv = (int[]) keys[6];
        int iv0 = iv[0] ^ k;
        int iv1 = iv[1] ^ k;
        int iv2 = iv[2] ^ k;
        int iv3 = iv[3] ^ k;

        int[] rk = (int[]) keys[5];
        int[] t0 = (int[]) keys[1];
        int[] t1 = (int[]) keys[2];
        int[] t2 = (int[]) keys[3];
        int[] t3 = (int[]) keys[4];
        byte[] sbox = (byte[]) keys[0];
        char[] chars = enc.toCharArray();
        // An empty string skips the loop and is returned empty without running the cipher.
        for (int j = 0, n = chars.length; j < n; j++) {
            // Each 32-bit word supplies two 16-bit chars, so a new block is needed every 8
            // characters. For a 10-character string, blocks are made at j = 0 and j = 8.
            if ((j % 8) == 0) {
                int r = 4, t_0, t_1, t_2, t_3, a0, a1, a2, a3;
                a0 = iv0 ^ rk[0];
                a1 = iv1 ^ rk[1];
                a2 = iv2 ^ rk[2];
                a3 = iv3 ^ rk[3];
                // After the initial key XOR, each pass does two table rounds at r = 4, 12, 20 and
                // 28. This covers rounds 1 to 8, using round keys up to rk[35].
                for (; r < 9 * 4; r += 8) {
                    t_0 = t0[a0 & 0xFF] ^ t1[(a1 >> 8) & 0xFF] ^ t2[(a2 >> 16) & 0xFF] ^ t3[(a3 >>> 24)] ^ rk[r];
                    t_1 = t0[a1 & 0xFF] ^ t1[(a2 >> 8) & 0xFF] ^ t2[(a3 >> 16) & 0xFF] ^ t3[(a0 >>> 24)] ^ rk[r + 1];
                    t_2 = t0[a2 & 0xFF] ^ t1[(a3 >> 8) & 0xFF] ^ t2[(a0 >> 16) & 0xFF] ^ t3[(a1 >>> 24)] ^ rk[r + 2];
                    t_3 = t0[a3 & 0xFF] ^ t1[(a0 >> 8) & 0xFF] ^ t2[(a1 >> 16) & 0xFF] ^ t3[(a2 >>> 24)] ^ rk[r + 3];
                    a0 = t0[t_0 & 0xFF] ^ t1[(t_1 >> 8) & 0xFF] ^ t2[(t_2 >> 16) & 0xFF] ^ t3[(t_3 >>> 24)] ^ rk[r + 4];
                    a1 = t0[t_1 & 0xFF] ^ t1[(t_2 >> 8) & 0xFF] ^ t2[(t_3 >> 16) & 0xFF] ^ t3[(t_0 >>> 24)] ^ rk[r + 5];
                    a2 = t0[t_2 & 0xFF] ^ t1[(t_3 >> 8) & 0xFF] ^ t2[(t_0 >> 16) & 0xFF] ^ t3[(t_1 >>> 24)] ^ rk[r + 6];
                    a3 = t0[t_3 & 0xFF] ^ t1[(t_0 >> 8) & 0xFF] ^ t2[(t_1 >> 16) & 0xFF] ^ t3[(t_2 >>> 24)] ^ rk[r + 7];
                }
                // The ninth round uses rk[36..39]. The last round uses only the S-box, with no
                // column mixing, and rk[40..43].
                t_0 = t0[a0 & 0xFF] ^ t1[(a1 >> 8) & 0xFF] ^ t2[(a2 >> 16) & 0xFF] ^ t3[(a3 >>> 24)] ^ rk[r];
                t_1 = t0[a1 & 0xFF] ^ t1[(a2 >> 8) & 0xFF] ^ t2[(a3 >> 16) & 0xFF] ^ t3[(a0 >>> 24)] ^ rk[r + 1];
                t_2 = t0[a2 & 0xFF] ^ t1[(a3 >> 8) & 0xFF] ^ t2[(a0 >> 16) & 0xFF] ^ t3[(a1 >>> 24)] ^ rk[r + 2];
                t_3 = t0[a3 & 0xFF] ^ t1[(a0 >> 8) & 0xFF] ^ t2[(a1 >> 16) & 0xFF] ^ t3[(a2 >>> 24)] ^ rk[r + 3];
                r += 4;
                // The output overwrites iv0 to iv3, so the next block encrypts this output rather
                // than a counter.
                iv0 = sbox[t_0 & 0xFF] & 0xFF ^ (sbox[(t_1 >> 8) & 0xFF] & 0xFF) << 8 ^ (sbox[(t_2 >> 16) & 0xFF] & 0xFF) << 16 ^ sbox[(t_3 >>> 24)] << 24 ^ rk[r + 0];
                iv1 = sbox[t_1 & 0xFF] & 0xFF ^ (sbox[(t_2 >> 8) & 0xFF] & 0xFF) << 8 ^ (sbox[(t_3 >> 16) & 0xFF] & 0xFF) << 16 ^ sbox[(t_0 >>> 24)] << 24 ^ rk[r + 1];
                iv2 = sbox[t_2 & 0xFF] & 0xFF ^ (sbox[(t_3 >> 8) & 0xFF] & 0xFF) << 8 ^ (sbox[(t_0 >> 16) & 0xFF] & 0xFF) << 16 ^ sbox[(t_1 >>> 24)] << 24 ^ rk[r + 2];
                iv3 = sbox[t_3 & 0xFF] & 0xFF ^ (sbox[(t_0 >> 8) & 0xFF] & 0xFF) << 8 ^ (sbox[(t_1 >> 16) & 0xFF] & 0xFF) << 16 ^ sbox[(t_2 >>> 24)] << 24 ^ rk[r + 3];
            }
            try {
                // Even positions take the high 16 bits of a word and odd positions take the low 16
                // bits through the char cast. For example, j = 9 gives j % 8 = 1, the low half of
                // iv0 from the second block.
                switch (j % 8) {
                    case 0:
                        chars[j] = ((char) (chars[j] ^ (iv0 >> 16)));
                        break;
                    case 1:
                        chars[j] = ((char) (chars[j] ^ iv0));
                        break;
                    case 2:
                        chars[j] = ((char) (chars[j] ^ (iv1 >> 16)));
                        break;
                    case 3:
                        chars[j] = ((char) (chars[j] ^ iv1));
                        break;
                    case 4:
                        chars[j] = ((char) (chars[j] ^ (iv2 >> 16)));
                        break;
                    case 5:
                        chars[j] = ((char) (chars[j] ^ iv2));
                        break;
                    case 6:
                        chars[j] = ((char) (chars[j] ^ (iv3 >> 16)));
                        break;
                    case 7:
                        chars[j] = ((char) (chars[j] ^ iv3));
                        break;
                }
            } catch (Exception eee) {
            }
        }

        return new String(chars);
    }
}
