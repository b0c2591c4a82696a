/*
 * Splits at commas and semicolons outside double quotes, then reads each trimmed part as a name,
 * quoted or bare, followed by an address in angle brackets, or else as a bare address with no
 * name. Blank parts are dropped, and null text gives an empty array.
 */
package ru.pelraro.utils.recipients;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits an address list ("a@b.ru, \"Name\" <c@d.ru>") into tokens at commas and semicolons that
 * stand outside quotes.
 */
public final class EmailTokenizer {
    private static final Pattern NAMED = Pattern.compile("^\"?(.*?)\"?\\s*<([^>]*)>$");

    private EmailTokenizer() {
    }

    public static EmailToken[] tokenize(String text) {
        List<EmailToken> tokens = new ArrayList<>();
        if (text != null) {
            boolean quoted = false;
            int start = 0;
            for (int i = 0; i <= text.length(); i++) {
                // Past the end a comma is assumed, so the last part is flushed by the same branch;
                // an unclosed quote keeps that part from being flushed at all.
                char c = i < text.length() ? text.charAt(i) : ',';
                if (c == '"') {
                    quoted = !quoted;
                } else if (!quoted && (c == ',' || c == ';')) {
                    String part = text.substring(start, i).trim();
                    if (!part.isEmpty()) {
                        tokens.add(parse(part));
                    }
                    start = i + 1;
                }
            }
        }
        return tokens.toArray(new EmailToken[0]);
    }

    private static EmailToken parse(String part) {
        Matcher matcher = NAMED.matcher(part);
        if (matcher.matches()) {
            return new EmailToken(matcher.group(1).trim(), matcher.group(2).trim());
        }
        // With no angle brackets, the whole part is the address.
        return new EmailToken(null, part);
    }
}
