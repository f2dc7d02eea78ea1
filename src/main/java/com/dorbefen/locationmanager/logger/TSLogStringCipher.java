/*
 * Turns encoded strings back into text for the logger classes. On first use it builds the tables
 * for an AES-style 10-round block cipher: an S-box from a GF(2^8) power table, four combined round
 * tables and a 44-word key schedule. It stores them with a fixed starting block in tables, then
 * records which stack depth names the caller. decrypt XORs a hash of the caller's class and method
 * name into the starting block and encrypts it to get 128 bits of keystream, which masks eight
 * chars. It re-encrypts that block for each further group of eight, so the result depends on both
 * the input and the call site.
 */
package com.dorbefen.locationmanager.logger;

public class TSLogStringCipher
{
   /**
    * Filled once by initTables: [0] S-box, [1]–[4] round tables, [5] round keys, [6] starting
    * block, [7] the caller stack depth as a boxed Integer. A null value means it has not been
    * built yet.
    */
   private static Object[] tables;

   /**
    * Rotates value right by distance bits. Java masks int shift counts to five bits, so value <<
    * -distance is the matching left shift by 32 - distance. For example, rotating 0x11223344 right
    * by 8 gives 0x44112233.
    */
   private static final int rotateRight(int value, int distance) {
      int counter = 0;
      int original = value;
      int result = distance;
      int mixed = result + original >> 24;
      if(0 == 0) {
         int step = 3;
         result = value >>> distance | value << -distance;
      } else {
         Object holder = null;
         int step = 0;
         if(step == 0) {
            step++;
            result = original + mixed;
         } else {
            Object other = null;
         }
      }
      return result;
   }

   // Applies the S-box to each byte of a word.
   private static final int subWord(byte[] sbox, int word) {
      int counter = 0;
      int result = sbox[14] << 16;
      int state = 0;
      Exception failure = null;
      while(true) {
         if(state != 0) {
            Exception previous = failure;
            int retryState = 0;
            Exception retryFailure = null;
            while(retryState == 0) {
               try {
                  retryState = 2;
                  return sbox[word & 0x7f] >> 8;
               } catch (Exception ex) {
                  retryFailure = ex;
               }
            }
            Exception last = retryFailure;
            return result;
         }
         try {
            state = 3;
            // Each of the four bytes is replaced through the S-box in place. The top byte is not
            // masked, but shifting it left by 24 drops its sign-extended bits.
            result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                  | sbox[word >> 24 & 0xff] << 24;
            return result;
         } catch (Exception ex) {
            failure = ex;
         }
      }
   }

   // Builds the S-box, the round tables and the key schedule, then locates the caller depth.
   private static final void initTables() {
      int counter = 0;
      int offset = 0;
      int[] powers = new int[256];
      byte[] sbox = new byte[256];
      int[] table0 = new int[256];
      int[] table1 = new int[256];
      int[] table2 = new int[256];
      int[] table3 = new int[256];
      int[] roundConstants = new int[30];
      long limit = Long.MAX_VALUE;
      int power = 1;
      // power ^= xtime(power) multiplies by 3 in GF(2^8) reduced by 283 (0x11B), so powers[i] is
      // 3^i. The 255 entries at indexes 0..254 cover every nonzero byte, which lets powers[255 -
      // i] serve as the inverse of powers[i].
      for(int index = 0; index < 256; index++) {
         powers[index] = power;
         power ^= power << 1 ^ (power >>> 7) * 283;
      }
      // Zero has no multiplicative inverse and never appears in powers, so its S-box entry is set
      // directly.
      sbox[0] = 99;
      int sboxState = 0;
      Exception sboxFailure = null;
      while(true) {
         if(sboxState != 0) {
            Exception previous = sboxFailure;
            break;
         }
         try {
            sboxState = 2;
            for(int index = 0; index < 255; index++) {
               int inverse = powers[255 - index];
               // Copying the byte into the next 8 bits lets a right shift by 8 - k act as an 8-bit
               // left rotation by k. The XOR of rotations by 1 to 4 plus 0x63 is the affine step,
               // and the byte cast keeps the low 8 bits.
               int doubled = inverse | inverse << 8;
               sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            for(int index = 0; index < 256; index++) {
               int value = sbox[index] & 0xff;
               // times2 is the value doubled in GF(2^8). For value 1 the column is 0x03010102,
               // with bytes 2v, v, v and 3v from low to high. table1–table3 hold the same column
               // rotated left by 8, 16 and 24 bits (>>> -8 acts as >>> 24).
               int times2 = value << 1 ^ (value >>> 7) * 283;
               int column = ((value ^ times2) << 24 ^ value << 16 ^ value << 8 ^ times2) & ~0;
               table0[index] = column;
               table1[index] = column << 8 | column >>> -8;
               table2[index] = column << 16 | column >>> -16;
               table3[index] = column << 24 | column >>> -24;
            }
            int roundConstant = 1;
            // Each constant is the previous one doubled in GF(2^8): 1, 2, 4, and so on. Of the 30
            // entries, the key expansion below reads only indexes 0..9.
            for(int index = 0; index < 30; index++) {
               roundConstants[index] = roundConstant;
               roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
            }
         } catch (Exception ex) {
            sboxFailure = ex;
            continue;
         }
         break;
      }
      // The 16 key bytes are filled in two halves, one in the try loop and one in the finally
      // block.
      byte[] key = new byte[16];
      int keyState = 0;
      Exception keyFailure = null;
      try {
         while(true) {
            if(keyState != 0) {
               Exception previous = keyFailure;
               Exception last = previous;
               break;
            }
            try {
               keyState++;
               key[0] = 0;
               key[1] = 0;
               key[2] = 0;
               key[3] = 0;
               key[4] = 0;
               key[5] = 0;
               key[6] = 0;
               key[7] = 0;
               break;
            } catch (Exception ex) {
               keyFailure = ex;
            }
         }
      } finally {
         key[8] = 0;
         key[9] = 0;
         key[10] = 0;
         key[11] = 0;
         key[12] = 0;
         key[13] = 0;
         key[14] = 0;
         key[15] = 0;
      }
      // Four key words give 10 rounds and (10 + 1) * 4 = 44 round-key words, which decrypt reads
      // at indexes 0..43.
      int keyWords = 4;
      int rounds = keyWords + 6;
      int[] roundKeys = new int[(rounds + 1) * 4];
      int expandState = 0;
      Exception expandFailure = null;
      expand:
      while(true) {
         if(expandState != 0) {
            Exception previous = expandFailure;
            break;
         }
         int wordIndex;
         int byteIndex;
         try {
            expandState += 3;
            wordIndex = 0;
            byteIndex = 0;
         } catch (Exception ex) {
            expandFailure = ex;
            continue;
         }
         load:
         while(true) {
            int loadState = 0;
            Exception loadFailure = null;
            try {
               while(true) {
                  if(loadState == 0) {
                     try {
                        loadState += 3;
                        if(byteIndex < 16) {
                           // Each pass of the load loop packs four key bytes little-endian into
                           // one word and restarts the loop. Once byteIndex reaches 16, control
                           // falls through to the expansion and leaves through break load.
                           roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                 | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                           byteIndex += 4;
                           wordIndex++;
                           break;
                        }
                     } catch (Exception ex) {
                        loadFailure = ex;
                        continue;
                     }
                  } else {
                     Exception previous = loadFailure;
                  }
                  int totalWords = rounds + 1 << 2;
                  for(int index = keyWords; index < totalWords; index++) {
                     int previousWord = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                     // Word i is the XOR of word i - 4 with the word before it. For i = 4, 8, ...,
                     // 40 that previous word is first rotated by one byte, substituted and XORed
                     // with roundConstants[i/4 - 1], so i = 40 uses entry 9. The keyWords > 6 case
                     // does not arise with four words.
                     if(index % keyWords == 0) {
                        previousWord = subWord(sbox, rotateRight(previousWord, 8)) ^ roundConstants[index / keyWords - 1];
                     } else if(keyWords > 6 && index % keyWords == 4) {
                        previousWord = subWord(sbox, previousWord);
                     }
                     roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ previousWord;
                  }
                  break load;
               }
            } catch (Exception ex) {
               expandFailure = ex;
               continue expand;
            }
         }
         break;
      }
      // The fixed starting block; decrypt XORs the caller hash into each of its four words before
      // the first encryption.
      int[] initialBlock = new int[4];
      initialBlock[0] = 162161061;
      initialBlock[1] = 403713634;
      initialBlock[2] = -1260376924;
      initialBlock[3] = -1182009676;
      Object[] built = new Object[8];
      built[0] = sbox;
      built[1] = table0;
      built[2] = table1;
      built[3] = table2;
      built[4] = table3;
      built[5] = roundKeys;
      built[6] = initialBlock;
      // tables is published before locateCaller runs, because locateCaller writes its result into
      // slot 7 of this same array.
      tables = built;
      locateCaller();
   }

   // Stores in tables[7] the stack depth whose class and method name hash to the expected value.
   private static final void locateCaller() {
      int counter = 0;
      int offset = 0;
      int state = 0;
      Exception failure = null;
      while(true) {
         if(state != 0) {
            Exception previous = failure;
            // If an exception escapes the search, the fixed depth 3 is stored instead.
            tables[7] = 3;
            return;
         }
         try {
            state = 2;
            // Starting from depth 1, it records the first frame whose class name plus method name
            // has a String.hashCode equal to targetHash. decrypt later uses that stored index
            // directly on its own stack trace.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int targetHash = 1424040650;
            for(int depth = 1; depth < length; depth++) {
               StringBuilder builder = new StringBuilder();
               int appendState = 0;
               Exception appendFailure = null;
               try {
                  while(true) {
                     if(appendState != 0) {
                        Exception previous = appendFailure;
                        Exception last = previous;
                        tables[7] = 4;
                        break;
                     }
                     try {
                        appendState = 2;
                        builder = builder.append(stackTrace[depth].getClassName())
                              .append(stackTrace[depth].getMethodName());
                        break;
                     } catch (Exception ex) {
                        appendFailure = ex;
                     }
                  }
               } finally {
                  // The hash check runs in finally, so a frame is still compared even when
                  // building its name failed and slot 7 was set to 4.
                  if(builder.toString().hashCode() == targetHash) {
                     tables[7] = depth;
                     return;
                  }
               }
            }
         } catch (Exception ex) {
            failure = ex;
            continue;
         }
         return;
      }
   }

   // Each block, seeded from the caller's class and method name, is re-encrypted and masks the next eight chars.
   final static String decrypt(String text) {
      int counter = 0;
      int offset = 0;
      // The first call builds every table; later calls reuse them unchanged.
      if(tables == null) {
         initTables();
      }
      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      // The hash of the frame at the stored depth makes the keystream depend on which class and
      // method called decrypt.
      int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
            + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
      int[] initialBlock = (int[]) tables[6];
      int block0 = callerHash ^ initialBlock[0];
      int block1 = callerHash ^ initialBlock[1];
      int block2 = callerHash ^ initialBlock[2];
      int block3 = callerHash ^ initialBlock[3];
      int[] roundKeys = (int[]) tables[5];
      int[] table0 = (int[]) tables[1];
      int[] table1 = (int[]) tables[2];
      int[] table2 = (int[]) tables[3];
      int[] table3 = (int[]) tables[4];
      byte[] sbox = (byte[]) tables[0];
      char[] chars = text.toCharArray();
      int state = 0;
      Exception failure = null;
      while(true) {
         if(state == 0) {
            try {
               state = 1;
               int length = chars.length;
               int position = 0;
               while(position < length) {
                  if(position % 8 == 0) {
                     int scratch0 = 0;
                     int scratch1 = 0;
                     int scratch2 = 0;
                     int scratch3 = 0;
                     // The first round key is added before the table rounds begin.
                     int s0 = block0 ^ roundKeys[0];
                     int s1 = block1 ^ roundKeys[1];
                     int s2 = block2 ^ roundKeys[2];
                     int s3 = block3 ^ roundKeys[3];
                     int round;
                     int nextRound;
                     // Each pass runs two full rounds using round keys round..round+3 and
                     // round+4..round+7. round takes the values 4, 12, 20 and 28, so eight rounds
                     // use keys 4..35 and the loop exits with round = 36.
                     for(round = 4; round < 36; round = nextRound + 4) {
                        int mid0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                              ^ table3[s3 >>> 24] ^ roundKeys[round];
                        int mid1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                              ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                        int mid2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                              ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                        int mid3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                              ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                        nextRound = round + 4;
                        s0 = table0[mid0 & 0xff] ^ table1[mid1 >> 8 & 0xff] ^ table2[mid2 >> 16 & 0xff] ^ table3[mid3 >>> 24]
                              ^ roundKeys[nextRound];
                        s1 = table0[mid1 & 0xff] ^ table1[mid2 >> 8 & 0xff] ^ table2[mid3 >> 16 & 0xff] ^ table3[mid0 >>> 24]
                              ^ roundKeys[nextRound + 1];
                        s2 = table0[mid2 & 0xff] ^ table1[mid3 >> 8 & 0xff] ^ table2[mid0 >> 16 & 0xff] ^ table3[mid1 >>> 24]
                              ^ roundKeys[nextRound + 2];
                        s3 = table0[mid3 & 0xff] ^ table1[mid0 >> 8 & 0xff] ^ table2[mid1 >> 16 & 0xff] ^ table3[mid2 >>> 24]
                              ^ roundKeys[nextRound + 3];
                     }
                     // The ninth full round uses keys 36..39.
                     int mid0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                           ^ roundKeys[round];
                     int mid1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                           ^ roundKeys[round + 1];
                     int mid2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                           ^ roundKeys[round + 2];
                     int mid3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                           ^ roundKeys[round + 3];
                     int lastRound = round + 4;
                     // The last round uses only the S-box and keys 40..43. Its result replaces the
                     // block, so the next group of eight chars masks with the block encrypted once
                     // more.
                     block0 = sbox[mid0 & 0xff] & 0xff ^ (sbox[mid1 >> 8 & 0xff] & 0xff) << 8
                           ^ (sbox[mid2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                     block1 = sbox[mid1 & 0xff] & 0xff ^ (sbox[mid2 >> 8 & 0xff] & 0xff) << 8
                           ^ (sbox[mid3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                     block2 = sbox[mid2 & 0xff] & 0xff ^ (sbox[mid3 >> 8 & 0xff] & 0xff) << 8
                           ^ (sbox[mid0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                     block3 = sbox[mid3 & 0xff] & 0xff ^ (sbox[mid0 >> 8 & 0xff] & 0xff) << 8
                           ^ (sbox[mid1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mid2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                  }
                  int xorState = 0;
                  Exception xorFailure = null;
                  while(true) {
                     if(xorState == 0) {
                        try {
                           xorState = 3;
                           // Even offsets take the high 16 bits of a block word and odd offsets
                           // take the low 16 bits; the char cast drops everything above. For
                           // example, position 10 has offset 2 and is XORed with block1 >> 16. One
                           // 128-bit block covers eight 16-bit chars.
                           switch(position % 8) {
                           case 0:
                              chars[position] = (char) (block0 >> 16 ^ chars[position]);
                              break;
                           case 1:
                              chars[position] = (char) (block0 ^ chars[position]);
                              break;
                           case 2:
                              chars[position] = (char) (block1 >> 16 ^ chars[position]);
                              break;
                           case 3:
                              chars[position] = (char) (block1 ^ chars[position]);
                              break;
                           case 4:
                              chars[position] = (char) (block2 >> 16 ^ chars[position]);
                              break;
                           case 5:
                              chars[position] = (char) (block2 ^ chars[position]);
                              break;
                           case 6:
                              chars[position] = (char) (block3 >> 16 ^ chars[position]);
                              break;
                           case 7:
                              chars[position] = (char) (block3 ^ chars[position]);
                              break;
                           default:
                              break;
                           }
                        } catch (Exception ex) {
                           xorFailure = ex;
                           continue;
                        }
                     } else {
                        Exception previous = xorFailure;
                     }
                     position++;
                     break;
                  }
               }
            } catch (Exception ex) {
               failure = ex;
               continue;
            }
         } else {
            Exception previous = failure;
         }
         // The XOR is applied in place on the copied array. Empty input runs no encryption and
         // comes back as an empty string.
         return new String(chars);
      }
   }
}
