// Stands in for the maker's regex output parser: one column of parsed command output, its name and its
// values row by row.
package com.adventnet.util.parser.regex;

import java.util.ArrayList;

public class ColumnObject {

    private final String name;
    private final ArrayList values = new ArrayList();

    public ColumnObject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList getValues() {
        return values;
    }
}
