// Stand-in for the maker's persistence framework (iterator over the rows of a data object); no registry serves it.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RowIterator implements Iterator<Row> {
    private final Iterator<Row> it;

    public RowIterator(List<Row> rows) {
        this.it = new ArrayList<>(rows).iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public Row next() {
        return it.next();
    }
}
