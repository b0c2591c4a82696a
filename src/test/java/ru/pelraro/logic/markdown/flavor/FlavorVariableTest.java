/*
 * Tests that FlavorVariable resolves only the exact path /build_config/flavor, returning the build
 * flavor, and gives null for a deeper path or a sibling path.
 */
package ru.pelraro.logic.markdown.flavor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FlavorVariableTest {

    @Test
    public void theFlavorPathYieldsTheFlavorAndOtherPathsNothing() {
        FlavorVariable flavor = new FlavorVariable(RuntimeEnvironment.getApplication());
        // The flavor this test build runs with is "outlook".
        assertEquals("outlook", flavor.getVariable("/build_config/flavor").getValue());
        assertNull(flavor.getVariable("/build_config/flavor/name"));
        assertNull(flavor.getVariable("/build_config/version"));
    }
}
