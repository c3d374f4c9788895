/*
 * Expands ${name} references in a string with Java system properties and turns ${/} into the file
 * separator. ${{...}} blocks and unterminated references are copied through unchanged. expand is
 * the plain form, while expandProperties can also path-encode each substituted value for use in a
 * URL.
 */
package valrebex;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

public class PropertyExpander {

    public static class PropertyExpansionException extends GeneralSecurityException {

        public PropertyExpansionException(String reason) {
            super(reason);
        }
    }

    public static String expand(String input) throws PropertyExpansionException {
        return expandProperties(input, false);
    }

    /**
     * Null input returns null, and input without "${" is returned as is. For example,
     * "${user.home}/x" with user.home set to "/home/a" gives "/home/a/x", while an unset property
     * throws PropertyExpansionException.
     */
    public static String expandProperties(String input, boolean encodeURL) throws PropertyExpansionException {
        if (input == null) {
            return null;
        }
        int p = input.indexOf("${", 0);
        if (p == -1) {
            return input;
        }
        StringBuffer sb = new StringBuffer(input.length());
        int max = input.length();
        int i = 0;
        while (p < max) {
            if (p > i) {
                sb.append(input.substring(i, p));
            }
            int start = p + 2;
            int end;
            if (start < max && input.charAt(start) == '{') {
                // "${{...}}" is copied through unchanged
                int close = input.indexOf("}}", start);
                if (close == -1 || close + 2 == max) {
                    sb.append(input.substring(p));
                    break;
                }
                // end is set on the first of the two closing braces so that i = end + 1 resumes
                // just past both of them.
                end = close + 1;
                sb.append(input.substring(p, end + 1));
            } else {
                end = start;
                while (end < max && input.charAt(end) != '}') {
                    end++;
                }
                // With no closing brace, the rest of the input from "${" is kept literally and
                // expansion stops.
                if (end == max) {
                    sb.append(input.substring(p, end));
                    break;
                }
                String name = input.substring(start, end);
                if (name.equals("/")) {
                    sb.append(File.separatorChar);
                } else {
                    String value = System.getProperty(name);
                    if (value == null) {
                        throw new PropertyExpansionException("unable to expand property " + name);
                    }
                    if (encodeURL) {
                        try {
                            // A value is encoded unless it starts the output and parses as an
                            // absolute URI, so a leading "file:/x" stays intact while the same
                            // value after other text is encoded; a value that fails to parse is
                            // always encoded.
                            if (sb.length() > 0 || !new URI(value).isAbsolute()) {
                                value = PathUtil.encodePath(value);
                            }
                        } catch (URISyntaxException e) {
                            value = PathUtil.encodePath(value);
                        }
                    }
                    sb.append(value);
                }
            }
            i = end + 1;
            p = input.indexOf("${", i);
            if (p == -1) {
                if (i < max) {
                    sb.append(input.substring(i, max));
                }
                break;
            }
        }
        return sb.toString();
    }
}
