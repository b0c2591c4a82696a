/*
 * Tests MailItemTransactionCategory.from, which matches constant names case-insensitively and
 * independently of the default locale. It also checks that exactly the visibility-restricted
 * categories lack transaction info.
 */
package ru.pelraro.logic.content;

import org.junit.Test;

import java.util.Arrays;
import java.util.Locale;
import java.util.NoSuchElementException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class MailItemTransactionCategoryTest {

    @Test
    public void fromMatchesTheConstantNameInAnyCaseAndLocale() {
        Locale locale = Locale.getDefault();
        // Upper-cased in Turkish, "registration" would have a dotted capital I.
        Locale.setDefault(new Locale("tr"));
        try {
            // This must hold under the Turkish default locale, so from can't rely on
            // default-locale case conversion.
            assertEquals(MailItemTransactionCategory.REGISTRATION, MailItemTransactionCategory.from("registration"));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(MailItemTransactionCategory.ORDER, MailItemTransactionCategory.from("Order"));
        assertEquals(MailItemTransactionCategory.NEWS_LETTER, MailItemTransactionCategory.from("news_letter"));
        // Only the constant name itself matches: "newsletter" without the underscore throws
        // NoSuchElementException, and null throws NullPointerException.
        assertThrows(NoSuchElementException.class, () -> MailItemTransactionCategory.from("newsletter"));
        assertThrows(NullPointerException.class, () -> MailItemTransactionCategory.from(null));
    }

    @Test
    public void theCategoriesWithoutInfoAreTheVisibilityRestrictedOnes() {
        // Restricted categories have null info; every other category's info is keyed by its own
        // toString.
        for (MailItemTransactionCategory category : MailItemTransactionCategory.values()) {
            boolean restricted = MailItemTransactionCategory.getVisibilityRestrictedCategories().contains(category);
            if (restricted) {
                assertNull(category.getTransactionInfo());
            } else {
                assertEquals(category.toString(), category.getTransactionInfo().getKey());
            }
        }
        // The restricted list is exactly these two, in this order.
        assertEquals(Arrays.asList(MailItemTransactionCategory.NO_CATEGORIES, MailItemTransactionCategory.NEWS_LETTER),
                MailItemTransactionCategory.getVisibilityRestrictedCategories());
    }
}
