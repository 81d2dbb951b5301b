package de.lorlero.archiver.email.mimeparser.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces every match of a pattern with the text its callback returns for that match.
 */
public class StringReplacer {

    public static String replace(final String input, final Pattern regex, final StringReplacerCallback callback) throws Exception {
        final StringBuilder result = new StringBuilder();
        final Matcher matcher = regex.matcher(input);
        int last = 0;
        while (matcher.find()) {
            result.append(input, last, matcher.start());
            result.append(callback.replace(matcher));
            last = matcher.end();
        }
        result.append(input.substring(last));
        return result.toString();
    }
}
