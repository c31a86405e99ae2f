// Stand-in for the maker's persistence framework (row range of a select); no registry serves it.
package com.adventnet.ds.query;

/** The rows a select returns: from the 1-based start index, numOfObjects rows (0 or less: all). */
public class Range implements Cloneable {
    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numOfObjects;
    }

    @Override
    public Object clone() {
        return new Range(startIndex, numOfObjects);
    }

    @Override
    public String toString() {
        return "Range[" + startIndex + "," + numOfObjects + "]";
    }
}
