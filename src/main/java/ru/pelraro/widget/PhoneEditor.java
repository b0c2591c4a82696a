package ru.pelraro.widget;

/**
 * Shows phone numbers with some digits hidden.
 */
public class PhoneEditor {
    private PhoneEditor() {
    }

    /**
     * The shape of a number, shown (masked) when the account has none.
     */
    public static String getDefaultPhone() {
        return "+0 000 000-00-00";
    }

    /**
     * The phone with its last count digits replaced by the mask.
     */
    public static String maskDigits(String phone, int count, char mask) {
        char[] chars = phone.toCharArray();
        for (int i = chars.length - 1; i >= 0 && count > 0; i--) {
            if (Character.isDigit(chars[i])) {
                chars[i] = mask;
                count--;
            }
        }
        return new String(chars);
    }

    /**
     * The number laid out as "+7 916 123-45-67" (other lengths as "+" and the digits), with its last
     * count digits masked.
     */
    public static String maskPhone(String phone, int count, char mask) {
        String digits = phone.replaceAll("\\D", "");
        String shown = digits.length() == 11 ? String.format("+%s %s %s-%s-%s", digits.substring(0, 1), digits.substring(1, 4),
                digits.substring(4, 7), digits.substring(7, 9), digits.substring(9)) : "+" + digits;
        return maskDigits(shown, count, mask);
    }
}
