/*
 * Checks that PythonSeededRandom reproduces the reference generator for text, negative and
 * wider-than-32-bit seeds, and that shuffle and choice consume its stream in the same way.
 */
package com.norvelin.engine.random;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import org.junit.Test;

/** Expected values come from python3's random.Random with the same seeds. */
public class PythonSeededRandomTest {
    @Test
    public void matchesPythonForStringAndNumberSeeds() {
        PythonSeededRandom text = new PythonSeededRandom("norvelin");
        assertEquals(List.of(655965745L, 4145401766L, 906876579L),
            List.of(text.nextUnsignedInt(), text.nextUnsignedInt(), text.nextUnsignedInt()));
        PythonSeededRandom negative = new PythonSeededRandom(-12345);
        assertEquals(List.of(1789368711L, 3146859322L, 43676229L),
            List.of(negative.nextUnsignedInt(), negative.nextUnsignedInt(), negative.nextUnsignedInt()));
        // Seed 2^40 + 7 does not fit in 32 bits, so this fails unless the seeding uses the upper
        // bits too.
        assertEquals(2635837658L, new PythonSeededRandom((1L << 40) + 7).nextUnsignedInt());
    }

    @Test
    public void shufflesAndChoosesAsPythonDoes() {
        PythonSeededRandom random = new PythonSeededRandom("x");
        List<Integer> values = new ArrayList<>(IntStream.range(0, 10).boxed().toList());
        random.shuffle(values);
        assertEquals(List.of(0, 8, 2, 9, 4, 3, 6, 1, 7, 5), values);
        // choice reads from the state the shuffle left behind, so reordering these two calls would
        // change the expected letter.
        assertEquals("d", random.choice(List.of("a", "b", "c", "d", "e")));
    }
}
