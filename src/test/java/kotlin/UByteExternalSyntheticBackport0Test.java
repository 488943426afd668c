/*
 * Checks setOfThree, a three-element set factory expected to behave like Set.of. Three distinct
 * values give an equal set, while a null throws NullPointerException and a repeated value throws
 * IllegalArgumentException.
 */
package kotlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Set;

import org.junit.Test;

public class UByteExternalSyntheticBackport0Test {

    @Test
    public void setOfThreeHoldsThreeDistinctValues() {
        assertEquals(Set.of("a", "b", "c"), UByteExternalSyntheticBackport0.setOfThree("a", "b", "c"));
    }

    @Test
    public void setOfThreeRejectsNullAndRepeat() {
        assertThrows(NullPointerException.class, () -> UByteExternalSyntheticBackport0.setOfThree("a", null, "c"));
        assertThrows(IllegalArgumentException.class, () -> UByteExternalSyntheticBackport0.setOfThree("a", "b", "a"));
    }
}
