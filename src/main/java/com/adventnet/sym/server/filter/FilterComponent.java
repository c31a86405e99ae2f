package com.adventnet.sym.server.filter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * One component of a filter expression: the filter class (what is matched, e.g. 9 computer, 16
 * custom group), its category, the value and comparator, the position in the expression and
 * whether it excludes. Common parameters become FilterComponentParams rows.
 */
public class FilterComponent implements Serializable {

    public int filterClass;

    public int filterCategory = 100;

    private Properties properties = new Properties();

    private Map<String, String> commonFCParams = new LinkedHashMap<String, String>();

    private int filterIndex = 0;

    private boolean isNegate = false;

    public FilterComponent(int filterClass) {
        this.filterClass = filterClass;
    }

    /** Sets a component property (FILTER_COMP_VALUE, COMPARATOR, DN, NAMESPACE); a null value removes it. */
    public void setProperty(String name, Object value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setFilterIndex(int filterIndex) {
        this.filterIndex = filterIndex;
    }

    public int getFilterIndex() {
        return filterIndex;
    }

    public void setIsNegate(boolean isNegate) {
        this.isNegate = isNegate;
    }

    public boolean isNegate() {
        return isNegate;
    }

    /** Adds a parameter of this component (FC_PARAM_NAME, FC_PARAM_VALUE). */
    public void addCommonFCParams(String name, String value) {
        commonFCParams.put(name, value);
    }

    public Map<String, String> getCommonFCParams() {
        return commonFCParams;
    }

    @Override
    public String toString() {
        return "FilterComponent[class=" + filterClass + ", category=" + filterCategory + ", index=" + filterIndex
                + ", negate=" + isNegate + ", " + properties + ", " + commonFCParams + "]";
    }
}
