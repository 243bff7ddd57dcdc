/*
 * InputFilter that accepts an edit only if the resulting text matches the pattern or could still
 * become a match.
 */
package eu.torveren.client4jira.widget;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexInputFilter implements InputFilter {
    private final Pattern pattern;

    public RegexInputFilter(String validationRegex){
        pattern = Pattern.compile(validationRegex);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dStart, int dEnd) {
        // Builds the text as it would be after the edit: the kept prefix, the inserted characters,
        // then the kept suffix.
        String input = "" + dest.subSequence(0, dStart) + source.subSequence(start, end) + dest.subSequence(dEnd, dest.length());

        Matcher matcher = pattern.matcher(input);

        // hitEnd lets valid prefixes through; with pattern \d{3}, "12" is kept but "12a" returns
        // "" and the edit is dropped. Returning null accepts the change unaltered.
        if (!matcher.matches() && !matcher.hitEnd()) {
            return "";
        }

        return null;
    }
}
