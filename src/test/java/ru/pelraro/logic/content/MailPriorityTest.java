/*
 * Tests MailPriorityFactory.fromPriorityValue: 1 maps to HIGH, 5 to LOW, and any other value to
 * NORMAL. Only HIGH and LOW show an icon, and NORMAL's icon resource id is -1.
 */
package ru.pelraro.logic.content;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MailPriorityTest {

    @Test
    public void oneIsHighFiveIsLowAnythingElseNormalWithNoIcon() {
        MailPriority.MailPriorityFactory factory = new MailPriority.MailPriorityFactory();
        assertEquals(MailPriority.HIGH, factory.fromPriorityValue(1));
        assertEquals(MailPriority.LOW, factory.fromPriorityValue(5));
        // Covers negatives, zero, the values between 1 and 5, and the first value past 5, all
        // falling back to NORMAL.
        for (int value : new int[]{-1, 0, 2, 3, 4, 6}) {
            assertEquals(MailPriority.NORMAL, factory.fromPriorityValue(value));
        }
        assertTrue(MailPriority.HIGH.isIconVisible() && MailPriority.LOW.isIconVisible());
        assertFalse(MailPriority.NORMAL.isIconVisible());
        assertEquals(-1, MailPriority.NORMAL.getIconImageResId());
    }
}
