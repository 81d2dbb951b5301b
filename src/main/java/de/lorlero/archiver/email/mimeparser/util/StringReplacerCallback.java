/*
 * Callback that computes the replacement text for one regex match; it may throw any exception.
 */
package de.lorlero.archiver.email.mimeparser.util;

import java.util.regex.Matcher;

public interface StringReplacerCallback {
    String replace(final Matcher matcher) throws Exception;
}
