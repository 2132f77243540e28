/*
 * Compiles the pattern once in the constructor, where a bad regex throws PatternSyntaxException,
 * and then checks whole inputs against it: the pattern "a" does not match "ab".
 */
package app.regex;

import java.util.regex.Pattern;

public class RegexValidator {
    private final Pattern pattern;

    public RegexValidator(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /**
     * The whole input must match.
     */
    public boolean matches(CharSequence input) {
        return pattern.matcher(input).matches();
    }
}
