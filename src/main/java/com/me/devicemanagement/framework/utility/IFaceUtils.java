/*
 * Finds an enum constant in an array, usually from values(), by matching its text or its integer
 * id, and returns null when nothing matches.
 */
package com.me.devicemanagement.framework.utility;

import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.framework.utility.contains.ContainsText;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiPredicate;

public class IFaceUtils {
    public static <T extends Enum<T> & ContainsText> T convert( T[] values, String text) {
        return convert(values,text,String::equals);
    }

    public static <T extends Enum<T> & ContainsText> T convertIgnoreCase( T[] values, String text) {
        return convert(values,text,String::equalsIgnoreCase);
    }

    /**
     * The test runs as t.getText().equals(text), so a null text matches nothing, but a constant
     * whose getText returns null throws NullPointerException. When several constants share a text,
     * findAny does not fix which one comes back.
     */
    private static <T extends Enum<T> & ContainsText> T convert( T[] values, String text, BiPredicate<String,String> condition){
        return Arrays
                .stream(values)
                .filter(t -> condition.test(t.getText(),text))
                .findAny()
                .orElse(null);
    }

    /**
     * Objects.equals compares Integer values, not references, so an id of 1000 matches a constant
     * whose id is 1000, and a null id matches a constant whose getId is null.
     */
    public static <T extends Enum<T> & ContainsId> T convert( T[] values, Integer id) {
        return Arrays
                .stream(values)
                .filter(t -> Objects.equals(t.getId(), id))
                .findAny()
                .orElse(null);
    }

}
