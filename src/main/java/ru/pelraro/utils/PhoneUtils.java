package ru.pelraro.utils;

/**
 * Phone numbers as the app keeps and sends them.
 */
public class PhoneUtils {
    private PhoneUtils() {
    }

    /**
     * "+" and the number's digits; "" for no digits.
     */
    public static String normalizePhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        return digits.isEmpty() ? "" : "+" + digits;
    }

    /**
     * The digits alone, as the server takes a number.
     */
    public static String formatPhoneForRequest(String phone) {
        return phone.replaceAll("\\D", "");
    }
}
