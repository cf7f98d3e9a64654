// Stand-in for the treasury base module's string utilities.
package kd.tmc.fbp.common.util;

import java.util.List;

public class StringUtils {

    /** The items joined with commas. */
    public static String listToString(List<String> items) {
        return String.join(",", items);
    }
}
