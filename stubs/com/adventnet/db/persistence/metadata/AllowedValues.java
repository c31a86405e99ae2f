// Stand-in for the maker's persistence framework (values a data type allows); no registry serves it.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class AllowedValues {
    private final List<Object> valueList;

    public AllowedValues(List<?> values) {
        this.valueList = new ArrayList<>(values);
    }

    public List getValueList() {
        return valueList;
    }
}
