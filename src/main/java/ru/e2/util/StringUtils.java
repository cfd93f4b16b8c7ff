package ru.e2.util;

import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern PHONE = Pattern.compile("(\\+7|7|8)\\d{10}");

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return true for a russian number: +7, 7 or 8 followed by ten digits
     */
    public static boolean isPhoneValid(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }
}
