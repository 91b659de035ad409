/*
 * Produces a reproducible stream of 32-bit values with the MT19937 Mersenne Twister, and builds
 * bounded picks, list choices and in-place shuffles on that stream. Each constructor turns its
 * seed into 32-bit key words, low word first. initialize then runs the init_by_array key schedule
 * over the 624-word state. nextInt regenerates all 624 words once every 624 outputs and tempers
 * one word per call. Instances built from equal seeds give equal sequences.
 */
package com.norvelin.engine.random;

import com.norvelin.engine.protocol.Sha512;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public final class PythonSeededRandom {
    private static final int STATE_SIZE = 624;
    private static final int OFFSET = 397;
    private final int[] state = new int[STATE_SIZE];
    /**
     * Starting at STATE_SIZE makes the first nextInt regenerate the freshly seeded state before
     * any word is read.
     */
    private int index = STATE_SIZE;

    public PythonSeededRandom(long seed) {
        // abs makes a seed and its negation, such as -5 and 5, give the same sequence.
        initialize(seedWords(BigInteger.valueOf(seed).abs()));
    }

    public PythonSeededRandom(String seed) {
        byte[] rawSeed = seed.getBytes(StandardCharsets.UTF_8);
        byte[] rawDigest = Sha512.digest(rawSeed);
        byte[] material = new byte[rawSeed.length + rawDigest.length];
        System.arraycopy(rawSeed, 0, material, 0, rawSeed.length);
        System.arraycopy(rawDigest, 0, material, rawSeed.length, rawDigest.length);
        // The key is the UTF-8 seed bytes followed by their digest, read as one unsigned
        // big-endian number.
        initialize(seedWords(new BigInteger(1, material)));
    }

    private static int[] seedWords(BigInteger number) {
        // Rounds the bit length up to whole words, so 2^32 (33 bits) needs 2 words; zero has bit
        // length 0 and still gets one zero word.
        int[] words = new int[Math.max(1, (number.bitLength() + 31) / 32)];
        for (int index = 0; index < words.length; index++) {
            words[index] = number.shiftRight(index * 32).intValue();
        }
        return words;
    }

    public long nextUnsignedInt() {
        return Integer.toUnsignedLong(nextInt());
    }

    public int choiceIndex(int size) {
        if (size <= 0) throw new IllegalArgumentException("Cannot choose from an empty list.");
        // This is rejection sampling: for size 5, bits is 3, so values 0..7 are drawn and 5..7 are
        // retried, which keeps each index equally likely.
        int bits = 32 - Integer.numberOfLeadingZeros(size);
        while (true) {
            int value = nextInt() >>> (32 - bits);
            if (value < size) return value;
        }
    }

    public <T> T choice(List<T> values) {
        return values.get(choiceIndex(values.size()));
    }

    public <T> void shuffle(List<T> values) {
        for (int index = values.size() - 1; index > 0; index--) {
            // This is Fisher-Yates from the end: each slot swaps with a uniformly chosen slot at
            // or below it.
            int replacement = choiceIndex(index + 1);
            Collections.swap(values, index, replacement);
        }
    }

    private void initialize(int[] key) {
        state[0] = 19650218;
        for (int index = 1; index < STATE_SIZE; index++) {
            int previous = state[index - 1];
            state[index] = 1812433253 * (previous ^ (previous >>> 30)) + index;
        }
        int i = 1;
        int j = 0;
        for (int k = Math.max(STATE_SIZE, key.length); k > 0; k--) {
            int previous = state[i - 1];
            state[i] = (state[i] ^ (1664525 * (previous ^ (previous >>> 30)))) + key[j] + j;
            i++;
            j++;
            if (i >= STATE_SIZE) { state[0] = state[STATE_SIZE - 1]; i = 1; }
            if (j >= key.length) j = 0;
        }
        for (int k = STATE_SIZE - 1; k > 0; k--) {
            int previous = state[i - 1];
            state[i] = (state[i] ^ (1566083941 * (previous ^ (previous >>> 30)))) - i;
            i++;
            if (i >= STATE_SIZE) { state[0] = state[STATE_SIZE - 1]; i = 1; }
        }
        // Setting the top bit keeps the state from being all zero.
        state[0] = 0x80000000;
    }

    private int nextInt() {
        if (index >= STATE_SIZE) {
            for (int i = 0; i < STATE_SIZE; i++) {
                int y = (state[i] & 0x80000000) | (state[(i + 1) % STATE_SIZE] & 0x7fffffff);
                int value = state[(i + OFFSET) % STATE_SIZE] ^ (y >>> 1);
                state[i] = value ^ ((y & 1) == 0 ? 0 : 0x9908b0df);
            }
            index = 0;
        }
        int y = state[index++];
        y ^= y >>> 11;
        y ^= (y << 7) & 0x9d2c5680;
        y ^= (y << 15) & 0xefc60000;
        y ^= y >>> 18;
        return y;
    }
}
