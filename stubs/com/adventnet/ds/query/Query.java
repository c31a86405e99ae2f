// Stand-in for the maker's persistence framework (query object); no registry serves it.
package com.adventnet.ds.query;

import java.util.List;

/** A query that SQL can be made from: a select or a union of selects. */
public interface Query extends Cloneable {
    Object clone();

    List<Table> getTableList();
}
