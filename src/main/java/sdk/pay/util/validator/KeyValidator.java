/*
 * Whole-string match, so 16, 24 or 32 characters with no spaces pass, while any other length, such
 * as 20, fails.
 */
package sdk.pay.util.validator;

import java.util.regex.Pattern;

// AES 密钥: 16/24/32 个可见 ASCII 字符
public final class KeyValidator {
    private static final Pattern PATTERN = Pattern.compile("\\p{Graph}{16}|\\p{Graph}{24}|\\p{Graph}{32}");

    private KeyValidator() {
    }

    public static boolean isValid(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
