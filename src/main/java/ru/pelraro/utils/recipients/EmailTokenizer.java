package ru.pelraro.utils.recipients;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an address line ("Ann" <ann@x.ru>, bob@y.ru; Carl <c@z.ru>) into tokens. Commas and
 * semicolons separate recipients outside quotes and angle brackets; a part whose quote or bracket
 * is left open gives no token. A null or blank line gives an empty array.
 */
public class EmailTokenizer {

    public static EmailToken[] tokenize(String line) {
        List<EmailToken> tokens = new ArrayList<>();
        if (line != null) {
            StringBuilder part = new StringBuilder();
            boolean quoted = false;
            boolean bracket = false;
            for (char c : (line + ",").toCharArray()) {
                if (c == '"') {
                    quoted = !quoted;
                } else if (c == '<' && !quoted) {
                    bracket = true;
                } else if (c == '>' && !quoted) {
                    bracket = false;
                }
                if ((c == ',' || c == ';') && !quoted && !bracket) {
                    addToken(tokens, part.toString().trim());
                    part.setLength(0);
                } else {
                    part.append(c);
                }
            }
            // the closing comma never ends a part that a quote or bracket keeps open: it is dropped
        }
        return tokens.toArray(new EmailToken[tokens.size()]);
    }

    private static void addToken(List<EmailToken> tokens, String part) {
        int open = part.lastIndexOf('<');
        if (part.isEmpty()) {
            return;
        }
        if (open < 0) {
            tokens.add(new EmailToken(null, part));
        } else if (part.endsWith(">")) {
            String name = part.substring(0, open).trim().replace("\"", "").trim();
            tokens.add(new EmailToken(TextUtils.isEmpty(name) ? null : name, part.substring(open + 1, part.length() - 1).trim()));
        }
    }
}
