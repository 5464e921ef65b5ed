/*
 * Checks that substract and add return sets, so the repeated "y" appears at most once. It also
 * checks that the input list keeps its four elements.
 */
package eu.quavaza.service.idmanager.utils;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class IdsOperationsTest {

    @Test
    public void substractAndAddGiveNewSetsAndLeaveInputs() {
        List<String> a = Arrays.asList("x", "y", "y", "z");
        List<String> b = Arrays.asList("y", "w");
        // Every "y" is removed, not only one of them.
        Collection<String> diff = IdsOperations.substract(a, b);
        Collection<String> sum = IdsOperations.add(a, b);
        assertEquals(new HashSet<String>(Arrays.asList("x", "z")), diff);
        assertEquals(new HashSet<String>(Arrays.asList("w", "x", "y", "z")), sum);
        assertEquals(4, a.size());
    }
}
