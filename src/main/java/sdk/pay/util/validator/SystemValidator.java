/*
 * Whole-string match of 2 to 16 lowercase ASCII letters; uppercase letters or digits fail, and
 * null is rejected.
 */
package sdk.pay.util.validator;

import java.util.regex.Pattern;

// 支付系统名: 2-16 位小写字母 (如 jft)
public final class SystemValidator {
    private static final Pattern PATTERN = Pattern.compile("[a-z]{2,16}");

    private SystemValidator() {
    }

    public static boolean isValid(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
