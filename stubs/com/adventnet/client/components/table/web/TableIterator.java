// Stand-in for the maker's view framework: walks the rows and columns of a fetched table view and
// points its transformer context at the current cell.
package com.adventnet.client.components.table.web;

public class TableIterator {

    private final TableViewModel model;
    private int currentRow = -1;
    private int currentColumn = -1;

    TableIterator(TableViewModel model) {
        this.model = model;
    }

    public int getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(int row) {
        this.currentRow = row;
    }

    public void setCurrentColumn(int column) {
        this.currentColumn = column;
    }

    /** Moves to the next row; false past the last one. */
    public boolean nextRow() {
        if (currentRow + 1 >= model.getRowCount()) {
            return false;
        }
        currentRow++;
        return true;
    }

    /** Moves to the next column and points the transformer context at it; false past the last one. */
    public boolean nextColumn() {
        if (currentColumn + 1 >= model.getColumnCount()) {
            return false;
        }
        currentColumn++;
        model.getTableTransformerContext().setColumn(currentColumn);
        return true;
    }

    public int getTotalColumns() {
        return model.getColumnCount();
    }

    public void reset() {
        currentRow = -1;
        currentColumn = -1;
    }
}
