// Stands in for the maker's paged table model: the rows of a query, a range of them at a time, with the
// total count of rows the query matches.
package com.adventnet.idioms.tablenavigator;

public interface TableNavigatorModel {

    /** How many rows the query matches in all. */
    Long getTotalRecordsCount();

    /** Loads the rows from..to (1-based, inclusive) of the query into the model. */
    void showRange(Long from, Long to);

    int getRowCount();

    Object getValueAt(int row, int column);
}
