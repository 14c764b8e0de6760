/*
 * Produces seed bytes by hashing runtime measurements. generateSeed asks nextSeedBlock for 32-byte
 * blocks until the request is filled. Each block feeds nanosecond timestamps, loop-count jitter,
 * memory figures around a garbage collection and object hash codes into an embedded SHA-256
 * (Sha256Digest), then finishes the hash to obtain the block. System properties, environment and
 * local host address are added for the first block only. The digest and the hostSeeded flag are
 * shared state, guarded by generateSeed being synchronized.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.EntropySource;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

class FallbackEntropySource implements EntropySource {

    /**
     * Shared mixer; finishing a block resets it, so each block hashes only the inputs gathered for
     * that block.
     */
    private final Sha256Digest digest = new Sha256Digest();
    /**
     * True until the first block has absorbed the host information; nothing sets it back.
     */
    private boolean hostSeeded = true;

    public FallbackEntropySource() {
    }

    @Override
    public synchronized byte[] generateSeed(int numBytes) {

        // generate the seed in 32 byte blocks
        byte[] seedData = new byte[numBytes];
        int remainingBytes = seedData.length;
        // Fills the array 32 bytes at a time from the front. A request for 40 bytes takes one
        // whole block and the first 8 bytes of a second. A request for 0 draws no block, and a
        // negative count fails when the array is created.
        while (remainingBytes > 0) {
            byte[] seedBlock = nextSeedBlock();
            // Only the last, partial block is cut short; a block exactly as long as the remainder
            // takes the else branch and ends the loop.
            if (seedBlock.length > remainingBytes){
                System.arraycopy(seedBlock, 0, seedData, seedData.length - remainingBytes, remainingBytes);
                remainingBytes = 0;
            } else {
                System.arraycopy(seedBlock, 0, seedData, seedData.length - remainingBytes, seedBlock.length);
                remainingBytes -= seedBlock.length;
            }
        }
        return seedData;
    }

    private byte[] nextSeedBlock() {

        // feed system timings and runtime information into the mixer
        long[] timings = new long[11];
        int idx = 0;
        // Exactly 11 values are stored, filling the array, so one more measurement needs a larger
        // array. Timestamps sit between the slower steps, so their differences reflect how long
        // those steps took.
        timings[idx++] = System.nanoTime();
        // The two object hash codes go straight into the digest, ahead of every timing value.
        digest.update(ByteConversions.intToBytes(new Object().hashCode()), 0, 4);
        timings[idx++] = measureTimingJitter();
        timings[idx++] = System.nanoTime();
        digest.update(ByteConversions.intToBytes(System.identityHashCode(new Object())), 0, 4);
        timings[idx++] = measureTimingJitter();
        timings[idx++] = System.nanoTime();
        timings[idx++] = Runtime.getRuntime().maxMemory();
        timings[idx++] = Runtime.getRuntime().freeMemory();
        timings[idx++] = Runtime.getRuntime().totalMemory();
        timings[idx++] = System.nanoTime();
        // Free memory is read before and after requesting a collection, and the surrounding
        // nanoTime reads capture its duration.
        Runtime.getRuntime().gc();
        timings[idx++] = Runtime.getRuntime().freeMemory();
        timings[idx++] = System.nanoTime();

        // feed the timings into the mixer
        byte[] timingData;
        // Values enter the digest in array order, each as the bytes longToBytes returns.
        for (int i = 0; i < idx; i++) {
            timingData = ByteConversions.longToBytes(timings[i]);
            digest.update(timingData, 0, timingData.length);
        }

        // feed host info into the mixer (only once)
        if (hostSeeded) {
            // Properties hash, environment hash and local address text enter only the first block:
            // the flag then clears, and digest resets the mixer after each block.
            int propertiesHash = System.getProperties().hashCode();
            digest.update(ByteConversions.intToBytes(propertiesHash), 0, 4);
            int environmentHash = System.getenv().hashCode();
            digest.update(ByteConversions.intToBytes(environmentHash), 0, 4);
            byte[] hostData = null;
            try {
                hostData = InetAddress.getLocalHost().getHostAddress().getBytes("UTF8");
            } catch (UnknownHostException | UnsupportedEncodingException ignore) {
                // When the host or charset cannot be resolved, the empty array is fed, and
                // absorbBlocks skips it because its count is zero.
                hostData = new byte[0]; // no data - just proceed
            }
            digest.update(hostData, 0, hostData.length);
            hostSeeded = false;  // make sure this is only run once
        }

        // pull the bytes from the mixer
        byte[] block = new byte[Sha256Digest.DIGEST_LENGTH];
        // Writes 32 bytes into block and resets the mixer for the next call.
        digest.digest(block, 0);
        return block;
    }

    /**
     * Counts loop turns until the millisecond clock ticks over, busy-waiting up to one tick. The
     * count depends on where in the current tick the call starts and on thread scheduling.
     */
    private long measureTimingJitter() {
        long ms = System.currentTimeMillis();
        long ctr = 0;
        while (System.currentTimeMillis() <= ms)  ctr++;
        return ctr;
    }

    /**
     * A self-contained SHA-256. update buffers input into 64-byte blocks and compresses each full
     * one. digest pads, appends the length, writes the 32-byte result and resets for reuse. It has
     * no locking of its own; the enclosing generateSeed orders all calls.
     */
    static class Sha256Digest {

        /**
         * Counts bytes of completed blocks: index 1 holds the running total and index 0 takes a
         * carry when an addition wraps it below the amount added.
         */
        private final long[] bitCount = new long[2];
        /**
         * Bytes currently held in buffer; it stays below 64 between calls.
         */
        private int bufferOffset;
        
        private static final int initH0 = 0x6a09e667;
        private static final int initH1 = 0xbb67ae85;
        private static final int initH2 = 0x3c6ef372;
        private static final int initH3 = 0xa54ff53a;
        private static final int initH4 = 0x510e527f;
        private static final int initH5 = 0x9b05688c;
        private static final int initH6 = 0x1f83d9ab;
        private static final int initH7 = 0x5be0cd19;
        
        /**
         * Size of one output. BLOCK_LENGTH, BUFFER_SIZE, WORK_SIZE and SCHEDULE_SIZE all equal 64,
         * and LENGTH_FIELD_BYTES is the 8-byte length trailer.
         */
        static final int DIGEST_LENGTH = 32;                 
        private static final int BLOCK_LENGTH = 64;          
        private static final int LENGTH_FIELD_BYTES = 8;     
        private static final int BUFFER_SIZE = 64;           
        private static final int WORK_SIZE = 64;             
        private static final int SCHEDULE_SIZE = 64;         

        // internal variables
        private int hashA;
        private int hashB;
        private int hashC;
        private int hashD;
        private int hashE;
        private int hashF;
        private int hashG;
        private int hashH;

        /**
         * Message schedule: words 0 to 15 come from the block and words 16 to 63 are derived in
         * processBlock.
         */
        private final int[] schedule = new int[SCHEDULE_SIZE];
        private final byte[] buffer = new byte[BUFFER_SIZE];
        
        private static final int[] ROUND_CONSTANTS = new int[64];
        static {
            ROUND_CONSTANTS[0] = 0x428a2f98;
            ROUND_CONSTANTS[1] = 0x71374491;
            ROUND_CONSTANTS[2] = 0xb5c0fbcf;
            ROUND_CONSTANTS[3] = 0xe9b5dba5;
            ROUND_CONSTANTS[4] = 0x3956c25b;
            ROUND_CONSTANTS[5] = 0x59f111f1;
            ROUND_CONSTANTS[6] = 0x923f82a4;
            ROUND_CONSTANTS[7] = 0xab1c5ed5;
            ROUND_CONSTANTS[8] = 0xd807aa98;
            ROUND_CONSTANTS[9] = 0x12835b01;
            ROUND_CONSTANTS[10] = 0x243185be;
            ROUND_CONSTANTS[11] = 0x550c7dc3;
            ROUND_CONSTANTS[12] = 0x72be5d74;
            ROUND_CONSTANTS[13] = 0x80deb1fe;
            ROUND_CONSTANTS[14] = 0x9bdc06a7;
            ROUND_CONSTANTS[15] = 0xc19bf174;
            ROUND_CONSTANTS[16] = 0xe49b69c1;
            ROUND_CONSTANTS[17] = 0xefbe4786;
            ROUND_CONSTANTS[18] = 0x0fc19dc6;
            ROUND_CONSTANTS[19] = 0x240ca1cc;
            ROUND_CONSTANTS[20] = 0x2de92c6f;
            ROUND_CONSTANTS[21] = 0x4a7484aa;
            ROUND_CONSTANTS[22] = 0x5cb0a9dc;
            ROUND_CONSTANTS[23] = 0x76f988da;
            ROUND_CONSTANTS[24] = 0x983e5152;
            ROUND_CONSTANTS[25] = 0xa831c66d;
            ROUND_CONSTANTS[26] = 0xb00327c8;
            ROUND_CONSTANTS[27] = 0xbf597fc7;
            ROUND_CONSTANTS[28] = 0xc6e00bf3;
            ROUND_CONSTANTS[29] = 0xd5a79147;
            ROUND_CONSTANTS[30] = 0x06ca6351;
            ROUND_CONSTANTS[31] = 0x14292967;
            ROUND_CONSTANTS[32] = 0x27b70a85;
            ROUND_CONSTANTS[33] = 0x2e1b2138;
            ROUND_CONSTANTS[34] = 0x4d2c6dfc;
            ROUND_CONSTANTS[35] = 0x53380d13;
            ROUND_CONSTANTS[36] = 0x650a7354;
            ROUND_CONSTANTS[37] = 0x766a0abb;
            ROUND_CONSTANTS[38] = 0x81c2c92e;
            ROUND_CONSTANTS[39] = 0x92722c85;
            ROUND_CONSTANTS[40] = 0xa2bfe8a1;
            ROUND_CONSTANTS[41] = 0xa81a664b;
            ROUND_CONSTANTS[42] = 0xc24b8b70;
            ROUND_CONSTANTS[43] = 0xc76c51a3;
            ROUND_CONSTANTS[44] = 0xd192e819;
            ROUND_CONSTANTS[45] = 0xd6990624;
            ROUND_CONSTANTS[46] = 0xf40e3585;
            ROUND_CONSTANTS[47] = 0x106aa070;
            ROUND_CONSTANTS[48] = 0x19a4c116;
            ROUND_CONSTANTS[49] = 0x1e376c08;
            ROUND_CONSTANTS[50] = 0x2748774c;
            ROUND_CONSTANTS[51] = 0x34b0bcb5;
            ROUND_CONSTANTS[52] = 0x391c0cb3;
            ROUND_CONSTANTS[53] = 0x4ed8aa4a;
            ROUND_CONSTANTS[54] = 0x5b9cca4f;
            ROUND_CONSTANTS[55] = 0x682e6ff3;
            ROUND_CONSTANTS[56] = 0x748f82ee;
            ROUND_CONSTANTS[57] = 0x78a5636f;
            ROUND_CONSTANTS[58] = 0x84c87814;
            ROUND_CONSTANTS[59] = 0x8cc70208;
            ROUND_CONSTANTS[60] = 0x90befffa;
            ROUND_CONSTANTS[61] = 0xa4506ceb;
            ROUND_CONSTANTS[62] = 0xbef9a3f7;
            ROUND_CONSTANTS[63] = 0xc67178f2;
        }

        Sha256Digest() {
            resetAll();
        }

        private void resetHashState() {
            hashA = initH0;
            hashB = initH1;
            hashC = initH2;
            hashD = initH3;
            hashE = initH4;
            hashF = initH5;
            hashG = initH6;
            hashH = initH7;
        }

        private void resetAll() {
            bitCount[0] = bitCount[1] = 0L;
            bufferOffset = 0;
            resetHashState();
        }

        /**
         * update passes mask 63, length 64 and buffer. Input that fits in the free space is
         * appended, and a buffer that fills is compressed. Otherwise the buffer is topped up and
         * compressed, whole blocks pass through it, and the tail is kept at its front. Example:
         * offset 50 and 100 bytes give 14 to finish the block, one more 64-byte block, and 22
         * bytes kept with offset 22.
         */
        private void absorbBlocks(byte[] in, int inOffset, int inLength, 
                final int mask, final int length, byte[] checkBuff) {
            int workOffset;
            int count = inLength;
            if (count == 0)
                return;
            workOffset = bufferOffset & mask;
            if (count <= length - workOffset) {
                System.arraycopy(in, inOffset, checkBuff, workOffset,
                        count);
                bufferOffset += count;
                if ((bufferOffset & mask) == 0) {
                    processBlock(checkBuff, 0);
                    // Adds bytes, not bits; digest multiplies by 8 later.
                    bitCount[1] += length;
                    if (bitCount[1] < length)
                        bitCount[0]++;
                    bufferOffset = 0;
                }
            } else {
                int checkOffset;
                System.arraycopy(in,
                        inOffset,
                        checkBuff,
                        workOffset,
                        (length - workOffset));
                checkOffset = inOffset +
                        (length - workOffset);
                processBlock(checkBuff, 0);
                bitCount[1] += length;
                if (bitCount[1] < length)
                    bitCount[0]++;
                count -= length - workOffset;
                while (count >= length) {
                    System.arraycopy(in, checkOffset, checkBuff, 0,
                            length);
                    processBlock(checkBuff, 0);
                    bitCount[1] += length;
                    if (bitCount[1] < length)
                        bitCount[0]++;
                    count -= length;
                    checkOffset += length;
                }
                if (count > 0) {
                    System.arraycopy(in, checkOffset, checkBuff, 0, count);
                }
                bufferOffset = count;
            }
        }

        public void update(byte[] in, int inOffset, int inLength) {
            absorbBlocks(in, inOffset, inLength, BUFFER_SIZE - 1, BLOCK_LENGTH,
                    buffer);
        }

        public int digest(byte[] out, int outOffset) {
            int[] finalCount = new int[2];
            int paddingSize;
            int count;
            // Room for up to two blocks of padding plus the length field; only paddingSize bytes
            // are used.
            byte[] finalBits = new byte[2 * (BLOCK_LENGTH +
                    LENGTH_FIELD_BYTES)];
            // Padding must reach a block boundary with the 8-byte length last, so it needs at
            // least 9 bytes. Offset 10 gives 54 (0x80, 45 zeros, length). Offset 60 gives 4, too
            // few, so it becomes 68 and two final blocks are compressed.
            paddingSize = BLOCK_LENGTH -
                    (bufferOffset & (BLOCK_LENGTH - 1));
            if (paddingSize <= LENGTH_FIELD_BYTES) {
                paddingSize += BLOCK_LENGTH;
            }
            count = 0;
            finalBits[count++] = (byte) 0x80;
            for (int i = 1; i < (paddingSize - LENGTH_FIELD_BYTES); ++i) {
                finalBits[count++] = (byte) 0x00;
            }
            // The buffered bytes join the total before it is read; the padding fed below raises
            // the counter again, but resetAll clears that.
            bitCount[1] += bufferOffset;
            if (bitCount[1] < bufferOffset)
                bitCount[0]++;
            // The byte count times 8, split into big-endian high and low 32-bit words.
            finalCount[0] = (int) ((bitCount[0] << 3) | (bitCount[1] >>> 29));
            finalCount[1] = (int) (bitCount[1] << 3);
            finalBits[count++] = (byte) (finalCount[0] >>> 24);
            finalBits[count++] = (byte) (finalCount[0] >>> 16);
            finalBits[count++] = (byte) (finalCount[0] >>> 8);
            finalBits[count++] = (byte) (finalCount[0]);
            finalBits[count++] = (byte) (finalCount[1] >>> 24);
            finalBits[count++] = (byte) (finalCount[1] >>> 16);
            finalBits[count++] = (byte) (finalCount[1] >>> 8);
            finalBits[count++] = (byte) (finalCount[1]);
            // The padding ends exactly on a block boundary, so update compresses the last block or
            // blocks and the state is final.
            update(finalBits, 0, paddingSize);
            writeState(out, outOffset);
            resetAll();

            return DIGEST_LENGTH;
        }

        /**
         * One compression of the 64 bytes at inOffset into the eight state words, read as
         * big-endian words.
         */
        private void processBlock(byte[] in, int inOffset) {
            int elementCt = 0;
            int scheduleCt = 16;

            while (elementCt < scheduleCt) {
                schedule[elementCt++] = ((in[inOffset++] & 255) << 24) |
                        ((in[inOffset++] & 255) << 16) |
                        ((in[inOffset++] & 255) << 8) | (in[inOffset++] & 255);
            }

            // Runs 48 passes, (64 * 3) / 4, filling words 16 to 63; each word mixes the words 2,
            // 7, 15 and 16 places earlier.
            for (int smi = 0; smi < (WORK_SIZE * 3) / 4; smi++) {
                int t1 = schedule[smi + 14];
                int t2 = schedule[smi + 1];
                schedule[smi + 16] = schedule[smi + 9] +
                        (((t1 >>> 17) | (t1 << 15))^
                                ((t1 >>> 19) | (t1 << 13))^
                                (t1 >>> 10)) +
                        (((t2 >>> 7) | (t2 << 25))^
                                ((t2 >>> 18) | (t2 << 14))^
                                (t2 >>> 3)) +
                        schedule[smi];
            }

            // Rounds run on local copies, which are added back into the state words at the end
            // with wrap-around int addition.
            int a = hashA;
            int b = hashB;
            int c = hashC;
            int d = hashD;
            int e = hashE;
            int f = hashF;
            int g = hashG;
            int h = hashH;
            for (int roundCt = 0; roundCt < WORK_SIZE; roundCt++) {
                int sigma1 = (((e >>> 6) | (e << 26))^
                        ((e >>> 11) | (e << 21))^
                        ((e >>> 25) | (e << 7)));
                // choose takes f bits where e is 1 and g bits elsewhere; majority takes, for each
                // bit, the value held by at least two of a, b and c.
                int choose = ((e & (f ^ g)) ^ g);
                int t1 = h + sigma1 + choose + ROUND_CONSTANTS[roundCt] + schedule[roundCt];
                int sigma0 = (((a >>> 2) | (a << 30))^
                        ((a >>> 13) | (a << 19))^
                        ((a >>> 22) | (a << 10)));
                int majority = b ^ ((a ^ b) & (b ^ c));
                h = g;
                g = f;
                f = e;
                e = d + t1;
                d = c;
                c = b;
                b = a;
                a = t1 + sigma0 + majority;
            }
            hashA += a;
            hashB += b;
            hashC += c;
            hashD += d;
            hashE += e;
            hashF += f;
            hashG += g;
            hashH += h;
        }

        /**
         * Writes the eight words big-endian, hashA first, as 32 bytes; out needs 32 bytes from
         * outOffset, or an ArrayIndexOutOfBoundsException results.
         */
        private void writeState(byte[] out, int outOffset) {
            out[outOffset++] = (byte) (hashA >>> 24);
            out[outOffset++] = (byte) (hashA >>> 16);
            out[outOffset++] = (byte) (hashA >>> 8);
            out[outOffset++] = (byte) (hashA);
            out[outOffset++] = (byte) (hashB >>> 24);
            out[outOffset++] = (byte) (hashB >>> 16);
            out[outOffset++] = (byte) (hashB >>> 8);
            out[outOffset++] = (byte) (hashB);
            out[outOffset++] = (byte) (hashC >>> 24);
            out[outOffset++] = (byte) (hashC >>> 16);
            out[outOffset++] = (byte) (hashC >>> 8);
            out[outOffset++] = (byte) (hashC);
            out[outOffset++] = (byte) (hashD >>> 24);
            out[outOffset++] = (byte) (hashD >>> 16);
            out[outOffset++] = (byte) (hashD >>> 8);
            out[outOffset++] = (byte) (hashD);
            out[outOffset++] = (byte) (hashE >>> 24);
            out[outOffset++] = (byte) (hashE >>> 16);
            out[outOffset++] = (byte) (hashE >>> 8);
            out[outOffset++] = (byte) (hashE);
            out[outOffset++] = (byte) (hashF >>> 24);
            out[outOffset++] = (byte) (hashF >>> 16);
            out[outOffset++] = (byte) (hashF >>> 8);
            out[outOffset++] = (byte) (hashF);
            out[outOffset++] = (byte) (hashG >>> 24);
            out[outOffset++] = (byte) (hashG >>> 16);
            out[outOffset++] = (byte) (hashG >>> 8);
            out[outOffset++] = (byte) (hashG);
            out[outOffset++] = (byte) (hashH >>> 24);
            out[outOffset++] = (byte) (hashH >>> 16);
            out[outOffset++] = (byte) (hashH >>> 8);
            out[outOffset] = (byte) (hashH);
        }
    }

}
