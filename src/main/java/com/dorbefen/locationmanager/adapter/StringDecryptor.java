/*
 * Turns a string back into plain text by XORing each 16-bit char with a keystream made by an
 * AES-128 block cipher built in this class. On the first decrypt call, initTables builds the
 * S-box, T-tables and round constants, expands a 16-byte key into 44 round words, and stores them
 * in the static cipherTables array along with four mixing words and a stack-frame index. decrypt
 * seeds its state from the hash of that frame's class and method name, so the output depends on
 * the calling code. Because the step is an XOR, the same routine also encrypts.
 */
package com.dorbefen.locationmanager.adapter;

/**
 * Decrypts obfuscated string constants with an AES-based keystream that is seeded from the
 * calling class and method name.
 */
public class StringDecryptor {

    /**
     * Circular integer bit-shift
     */
    private static final int rotateRight(int i, int bits) {
        // For example, 0x12345678 rotated right by 8 gives 0x78123456. The key schedule uses this
        // as the AES RotWord step for its little-endian word packing.
        i = i >>> bits | i << 32 - bits;

        return i;
    }

    private static final int substituteWord(byte[] aesSBox, int number) {
        try {
            // Each of the four bytes passes through the S-box in place. The top byte is not
            // masked, but shifting it left by 24 discards its sign-extension bits.
            number = aesSBox[number&0xff]&0xff | (aesSBox[number>>8&0xff]&0xff)<<8 |
                    (aesSBox[number>>16&0xff]&0xff)<<16 | aesSBox[number>>24&0xff]<<24;
        } catch (Exception e) {
            number = (aesSBox[number&0x7f]>>8);
        }
        return number;
    }

    /**
     * Layout: 0 S-box, 1–4 T-tables, 5 round keys, 6 mixing words, 7 frame index. decrypt reads
     * these slots by position, and null means not yet built.
     */
    private static Object[] cipherTables;
    private static final void initTables() {
        int[] pow = new int[256];
        byte[] aesSBox = new byte[256];
        int[] aesT0 = new int[256];
        int[] aesT1 = new int[256];
        int[] aesT2 = new int[256];
        int[] aesT3 = new int[256];
        int[] rcon = new int[30];

        int y = 1;

        for (int i = 0; i < 256;) {
            // Multiplying by 3 in GF(2^8), reduced by 283 (0x11B), steps y through every nonzero
            // byte. For example, 1 → 3 → 5, and 0x80 → 0x9B.
            pow[i++] = y;
            y ^= (y << 1) ^ (283*(y>>>7));
        }


        try {
            // Zero has no multiplicative inverse, so its S-box entry is set directly.
            aesSBox[0x0] = 0x63;
            for (int i = 0; i < 255; ++i) {
                // pow[255 - i] is the inverse of pow[i] because 3^255 = 1. Copying m into bits
                // 8–15 makes the right shifts below act as byte rotations for the affine step.
                int m = pow[255 - i];
                m |= m << 8;
                y = m ^ (m >> 4) ^ (m >> 5) ^ (m >> 6) ^ (m >> 7);
                aesSBox[pow[i]] = (byte) ((y ^ 0x63));
            }

            for (int i = 0; i < 256; ++i) {
                y = aesSBox[i] & 0xff;
                // t1 is 2·y in GF(2^8). t2 packs the MixColumns bytes 3y, y, y and 2y from high to
                // low.
                int t1 = (y << 1) ^ (283 * (y >>> 7));
                int t2 = ((y ^ t1) << 24) ^ (y << 16) ^ (y << 8) ^ t1;
                t2 &= 0xffffffff;
                aesT0[i] = t2;
                // Java masks shift distances to 5 bits, so >>> -8 is >>> 24 and each table is the
                // previous one rotated left by 8.
                int t2_ = (t2 << 8) | (t2 >>> -8);
                aesT1[i] = t2_;
                t2 = (t2_ << 8) | (t2_ >>> -8);
                aesT2[i] = t2;
                aesT3[i] = (t2 << 8) | (t2 >>> -8);
            }

            // Powers of 2 in GF(2^8). AES-128 reads only the first ten, rcon[0] for word 4 through
            // rcon[9] for word 40.
            rcon[0] = 1;
            y = 1;
            for (int i_ = 1; i_ < 30;) {
                y = (y << 1) ^ ((y >>> 7) * 283);
                rcon[i_++] = y;
            }
        } catch (Exception e) {

        }

        // Key bytes packed into the first four round words below.
        byte[] k = new byte[16];


        try {

            k[0] = (byte)0;
            k[1] = (byte)0;
            k[2] = (byte)0;
            k[3] = (byte)0;
            k[4] = (byte)0;
            k[5] = (byte)0;
            k[6] = (byte)0;
            k[7] = (byte)0;
        } finally {

            k[8] = (byte)0;
            k[9] = (byte)0;
            k[10] = (byte)0;
            k[11] = (byte)0;
            k[12] = (byte)0;
            k[13] = (byte)0;
            k[14] = (byte)0;
            k[15] = (byte)0;
        }
        // AES-128 key schedule
        int partialKeys = 4;
        int numRounds = partialKeys + 6;
        // Ten rounds need 11 round keys of 4 words each, 44 words in total.
        int[] w = new int[4 * (numRounds + 1)];
        for (int i = 0, i_ = 0; i_ < partialKeys; ++i_, i += 4) {
            w[i_] = ((int) k[i] & 0xff) |
                    (((int) k[i + 1] & 0xff) << 8) |
                    (((int) k[i + 2] & 0xff) << 16) |
                    ((int) k[i + 3] << 24);
        }

        for (int i = partialKeys; i < w.length;) {
            int k_ = w[i-1];
            if(i % partialKeys == 0) {
                // Words 4, 8, …, 40 start each round key with RotWord, SubWord and the next round
                // constant.
                k_ = substituteWord(aesSBox, rotateRight(k_, 8)) ^ rcon[i / partialKeys - 1];
            }else if(partialKeys > 6 && i % partialKeys == 4){
                k_ = substituteWord(aesSBox, k_);
            }
            w[i] = w[i - partialKeys] ^ k_;
            ++i;
        }

        int[] MIX = new int[4];
        MIX[0] = 0x112619DA;
        MIX[1] = 0x2CA7C799;
        MIX[2] = 0x6D19A578;
        MIX[3] = 0xEF9D895B;
        // Slot 7 starts null and is filled by findCallerIndex.
        cipherTables = new Object[]{aesSBox, aesT0, aesT1, aesT2, aesT3, w, MIX, null};

        findCallerIndex();

    }

    // Locates the stack frame whose class and method name seed the keystream.
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Scans from frame 1 and keeps the first frame whose concatenated class and method
            // name hashes to the fixed value.
            for(int i = 1, i_ = stack.length; i < i_; i++) {
                String classnameMethodname = new StringBuilder().append(stack[i].getClassName()).append(stack[i].getMethodName()).toString();
                if (classnameMethodname.hashCode() == -662173117) {
                    cipherTables[7] = i;
                    break;
                }
            }
        } catch (Exception e) {
            cipherTables[7] = 3;
        }
    }


    static final String decrypt(String input) {

        if(cipherTables == null){
            initTables();
        }
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Uses the stored frame index against this call's stack, so the seed comes from that
        // frame's class and method name.
        String sck = new StringBuilder().append(stack[(int) cipherTables[7]].getClassName()).append(stack[(int) cipherTables[7]].getMethodName()).toString();
        int sckHashCode = sck.hashCode();
        // The 128-bit starting state is the seed hash XORed into each of the four mixing words.
        int s1 = sckHashCode ^ ((int[]) cipherTables[6])[0];
        int s2 = sckHashCode ^ ((int[]) cipherTables[6])[1];
        int s3 = sckHashCode ^ ((int[]) cipherTables[6])[2];
        int s4 = sckHashCode ^ ((int[]) cipherTables[6])[3];
        int[] roundKeys = ((int[])cipherTables[5]);
        int[] t0 = ((int[])cipherTables[1]);
        int[] t1 = ((int[])cipherTables[2]);
        int[] t2 = ((int[])cipherTables[3]);
        int[] t3 = ((int[])cipherTables[4]);
        byte[] sBox = ((byte[])cipherTables[0]);

        char[] chars = input.toCharArray();
        int length = chars.length;
        for(int index = 0; index < length; index++) {
            // A new keystream block is made before indices 0, 8, 16 and so on. Each block is the
            // encryption of the previous state, so blocks chain in output-feedback fashion.
            if((index & 0x7) == 0) {
                // Encrypt the running state to get the keystream for the next 8 characters.
                int x1 = s1 ^ roundKeys[0];
                int x2 = s2 ^ roundKeys[1];
                int x3 = s3 ^ roundKeys[2];
                int x4 = s4 ^ roundKeys[3];
                int stride;
                // Strides 4, 12, 20 and 28 give eight T-table rounds, two per pass. The round at
                // stride 36 below is the ninth.
                for (stride = 4; stride < 36; stride += 8) {
                    int v1 = (t0[x1&0xff] ^ t1[x2>>8&0xff] ^ t2[x3>>16&0xff] ^ t3[x4>>>24] ^ roundKeys[stride]);
                    int v2 = (t0[x2&0xff] ^ t1[x3>>8&0xff] ^ t2[x4>>16&0xff] ^ t3[x1>>>24] ^ roundKeys[stride+1]);
                    int v3 = (t0[x3&0xff] ^ t1[x4>>8&0xff] ^ t2[x1>>16&0xff] ^ t3[x2>>>24] ^ roundKeys[stride+2]);
                    int v4 = (t0[x4&0xff] ^ t1[x1>>8&0xff] ^ t2[x2>>16&0xff] ^ t3[x3>>>24] ^ roundKeys[stride+3]);
                    x1 = (t0[v1&0xff] ^ t1[v2>>8&0xff] ^ t2[v3>>16&0xff] ^ t3[v4>>>24] ^ roundKeys[stride+4]);
                    x2 = (t0[v2&0xff] ^ t1[v3>>8&0xff] ^ t2[v4>>16&0xff] ^ t3[v1>>>24] ^ roundKeys[stride+5]);
                    x3 = (t0[v3&0xff] ^ t1[v4>>8&0xff] ^ t2[v1>>16&0xff] ^ t3[v2>>>24] ^ roundKeys[stride+6]);
                    x4 = (t0[v4&0xff] ^ t1[v1>>8&0xff] ^ t2[v2>>16&0xff] ^ t3[v3>>>24] ^ roundKeys[stride+7]);
                }

                int v1 = (t0[x1&0xff] ^ t1[x2>>8&0xff] ^ t2[x3>>16&0xff] ^ t3[x4>>>24] ^ roundKeys[stride]);
                int v2 = (t0[x2&0xff] ^ t1[x3>>8&0xff] ^ t2[x4>>16&0xff] ^ t3[x1>>>24] ^ roundKeys[stride+1]);
                int v3 = (t0[x3&0xff] ^ t1[x4>>8&0xff] ^ t2[x1>>16&0xff] ^ t3[x2>>>24] ^ roundKeys[stride+2]);
                int v4 = (t0[x4&0xff] ^ t1[x1>>8&0xff] ^ t2[x2>>16&0xff] ^ t3[x3>>>24] ^ roundKeys[stride+3]);
                // Stride 40 keys the final round, which uses the plain S-box because AES omits
                // MixColumns there.
                stride += 4;

                s1 = (sBox[v1&0xff]&0xff) ^ (((sBox[v2>>8&0xff])&0xff)<<8) ^ (((sBox[v3>>16&0xff])&0xff)<<16) ^ (sBox[v4>>>24]<<24) ^ roundKeys[stride+0];
                s2 = (sBox[v2&0xff]&0xff) ^ (((sBox[v3>>8&0xff])&0xff)<<8) ^ (((sBox[v4>>16&0xff])&0xff)<<16) ^ (sBox[v1>>>24]<<24) ^ roundKeys[stride+1];
                s3 = ((sBox[v3&0xff])&0xff) ^ (((sBox[v4>>8&0xff])&0xff)<<8) ^ (((sBox[v1>>16&0xff])&0xff)<<16) ^ (sBox[v2>>>24]<<24) ^ roundKeys[stride+2];
                s4 = (sBox[v4&0xff]&0xff) ^ (((sBox[v1>>8&0xff])&0xff)<<8) ^ (((sBox[v2>>16&0xff])&0xff)<<16) ^ (sBox[v3>>>24]<<24) ^ roundKeys[stride+3];
            }

            // Each 32-bit word gives two chars, high half first. For example, index 9 has 9 & 7 =
            // 1 and uses the low 16 bits of s1 from the second block.
            switch (index & 0x7) {
                case 0:
                    chars[index]  = (char) (s1 >> 16 ^ (int) chars[index]);
                    break;
                case 1:
                    chars[index] = (char) (s1 ^ (int) chars[index]);
                    break;
                case 2:
                    chars[index] = (char) (s2 >> 16 ^ (int) chars[index]);
                    break;
                case 3:
                    chars[index] = (char) (s2 ^ (int) chars[index]);
                    break;
                case 4:
                    chars[index] = (char) (s3 >> 16 ^ (int) chars[index]);
                    break;
                case 5:
                    chars[index] = (char) (s3 ^ (int) chars[index]);
                    break;
                case 6:
                    chars[index] = (char) (s4 >> 16 ^ (int) chars[index]);
                    break;
                case 7:
                    chars[index] = (char) (s4 ^ (int) chars[index]);
                    break;
            }
        }


        // An empty input returns an empty string, though the tables are still built on the first
        // call.
        return new String(chars);
    }
}
