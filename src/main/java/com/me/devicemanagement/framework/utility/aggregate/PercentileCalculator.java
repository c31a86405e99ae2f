/*
 * Keeps every added value in an ascending list and answers percentile queries by indexing into it.
 */
package com.me.devicemanagement.framework.utility.aggregate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PercentileCalculator {


    private final List<Double> values = new ArrayList<>();

    public void add(double value) {
        // binarySearch returns -(insertion point)-1 for a missing value. For example, adding 2 to
        // [1,3] gives -2, which converts to index 1 and keeps the list sorted.
        int index = Collections.binarySearch(values, value);
        if (index < 0) {
            index = (-index) - 1;
        }
        values.add(index, value);
    }

    public double getPercentile(double percentile) {
        if (values.isEmpty()) {
            throw new IllegalStateException("No values added yet");
        }
        // With 10 values, percentile 50 gives floor(5)-1 = 4, the fifth smallest, and percentile 5
        // gives -1, which is clamped to 0. Only -1 is clamped, so indexes such as those from 200
        // or -20 throw IndexOutOfBoundsException.
        int index = (int) Math.floor(percentile / 100 * values.size())-1;
        if(index == -1){
            index=0;
        }
        return values.get(index);
    }
}
