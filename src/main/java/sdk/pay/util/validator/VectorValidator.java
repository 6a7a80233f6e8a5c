/*
 * Returns true only for a non-null string of exactly sixteen characters, each a printable
 * non-space ASCII character.
 */
package sdk.pay.util.validator;

import java.util.regex.Pattern;

// AES 向量: 16 个可见 ASCII 字符
public final class VectorValidator {
    private static final Pattern PATTERN = Pattern.compile("\\p{Graph}{16}");

    private VectorValidator() {
    }

    public static boolean isValid(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
