// Stands in for the maker's licence library, which no registry serves. Licence files are not read or
// validated here: every reading and validating call refuses, so the product's licence checks stay in force.
package com.adventnet.tools.prevalent;

import java.util.Calendar;
import java.util.Date;

public class LUtil {

    static volatile String errorMessage;

    /** The instant the calendar holds. */
    public static Date getCurrentDate(Calendar calendar) {
        return calendar.getTime();
    }

    /** Why the last licence call refused. */
    public static String getErrorMessage() {
        return errorMessage;
    }

    static Exception refuse(String what) {
        errorMessage = "Licence files cannot be " + what + " by this build";
        return new Exception(errorMessage);
    }
}
