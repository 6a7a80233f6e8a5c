/*
 * matches() needs the whole value to fit, so "ab_cd" or a 33-character id fails; null is invalid.
 */
package sdk.pay.util.validator;

import java.util.regex.Pattern;

// 应用编号: 4-32 位字母或数字
public final class AppIdValidator {
    private static final Pattern PATTERN = Pattern.compile("[0-9A-Za-z]{4,32}");

    private AppIdValidator() {
    }

    public static boolean isValid(String value) {
        return value != null && PATTERN.matcher(value).matches();
    }
}
