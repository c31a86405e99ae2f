// Stand-in for the maker's persistence framework (data type metadata); no registry serves it.
package com.adventnet.db.persistence.metadata;

import java.util.Arrays;
import java.util.List;

/** A data type: a basic one, or a database type (enum or domain) over a basic base type. */
public class DataTypeDefinition {
    private static final List<String> BASIC = Arrays.asList("BIGINT", "INTEGER", "TINYINT", "BOOLEAN", "CHAR", "NCHAR", "DOUBLE",
            "FLOAT", "DECIMAL", "TIMESTAMP", "DATE", "TIME", "BLOB", "SCHAR");

    private final String dataType;
    private final String baseType;
    private final Integer maxLength;
    private final Object defaultValue;
    private final AllowedValues allowedValues;

    public DataTypeDefinition(String dataType, String baseType, Integer maxLength, Object defaultValue, AllowedValues allowedValues) {
        this.dataType = dataType;
        this.baseType = baseType;
        this.maxLength = maxLength;
        this.defaultValue = defaultValue;
        this.allowedValues = allowedValues;
    }

    public static List<String> getBasicDataTypes() {
        return BASIC;
    }

    public String getDataType() {
        return dataType;
    }

    public String getBaseType() {
        return baseType;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The values the type allows; an empty list when it allows any value of its base type. */
    public AllowedValues getAllowedValues() {
        return allowedValues;
    }
}
