package com.adventnet.sym.server.activedir;

import java.util.ArrayList;

/**
 * One batch of Active Directory objects read from a domain, as the rows of each object (the lists
 * that ADObjectsConvertor makes), with where the batch stands in the whole fetch: the type of the
 * objects it holds, the number of objects fetched in all, the indexes of its first and last object,
 * and whether it is the first or the last batch.
 */
public class ADQueueList extends ArrayList {

    public int containedResourceType;

    public int totalSize;

    public int startIndex;

    public int endIndex;

    public boolean isFirstList;

    public boolean isLastList;

    @Override
    public String toString() {
        return "[TYPE : " + containedResourceType + "; TOTAL : " + totalSize + "; START : " + startIndex + "; END : " + endIndex
                + "; FIRST : " + isFirstList + "; LAST : " + isLastList + "; OBJECTS : " + super.toString() + "]";
    }
}
