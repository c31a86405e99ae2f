// Stand-in for the maker's persistence framework (data type lookup); no registry serves it.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data type definitions: the basic types, and the enum types (allowed values: the labels) and
 * domains (base type: the domain's type; size: a text type's length; default: the domain's;
 * allowed values: the text literals of its checks) of the schema udt, where the user data types
 * live, read from pg_catalog.
 */
public class DataTypeManager {
    private DataTypeManager() {
    }

    /** The definition, or null when there is no such type. */
    public static DataTypeDefinition getDataTypeDefinition(String dataType) {
        if (dataType == null) {
            return null;
        }
        String upper = dataType.toUpperCase(Locale.ROOT);
        if (DataTypeDefinition.getBasicDataTypes().contains(upper)) {
            return new DataTypeDefinition(upper, upper, null, null, new AllowedValues(new ArrayList<>()));
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT t.typtype, bt.typname, t.typdefault,"
                     + " ARRAY(SELECT e.enumlabel FROM pg_enum e WHERE e.enumtypid = t.oid ORDER BY e.enumsortorder)::text[],"
                     + " CASE WHEN bt.typname IN ('varchar', 'bpchar') AND t.typtypmod > 4 THEN t.typtypmod - 4 END,"
                     + " ARRAY(SELECT pg_get_constraintdef(c.oid) FROM pg_constraint c WHERE c.contypid = t.oid ORDER BY c.oid)::text[]"
                     + " FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace LEFT JOIN pg_type bt ON bt.oid = t.typbasetype"
                     + " WHERE n.nspname = 'udt' AND t.typname = ?")) {
            ps.setString(1, dataType.toLowerCase(Locale.ROOT));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                String kind = rs.getString(1);
                List<Object> values = new ArrayList<>(java.util.Arrays.asList((Object[]) rs.getArray(4).getArray()));
                for (Object check : (Object[]) rs.getArray(6).getArray()) {
                    values.addAll(literals((String) check));
                }
                String base = "e".equals(kind) ? "CHAR" : MetaDataUtil.dataTypeOf(String.valueOf(rs.getString(2)));
                String defaultValue = rs.getString(3);
                List<String> defaultLiteral = literals(defaultValue);
                Integer maxLength = rs.getObject(5) == null ? null : rs.getInt(5);
                return new DataTypeDefinition(dataType, base, maxLength, defaultLiteral.size() == 1 ? defaultLiteral.get(0) : defaultValue, new AllowedValues(values));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the data type " + dataType + ": " + e.getMessage(), e);
        }
    }

    /** The text literals ('...', a quote doubled inside) of an expression as the database writes it, e.g. 'a'::character varying. */
    private static List<String> literals(String expression) {
        List<String> literals = new ArrayList<>();
        Matcher matcher = LITERAL.matcher(expression == null ? "" : expression);
        while (matcher.find()) {
            literals.add(matcher.group(1).replace("''", "'"));
        }
        return literals;
    }

    private static final Pattern LITERAL = Pattern.compile("'((?:[^']|'')*)'");
}
