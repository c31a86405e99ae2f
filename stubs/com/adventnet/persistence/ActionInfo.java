// Stand-in for the maker's persistence framework (a pending change of a data object); no registry serves it.
package com.adventnet.persistence;

import java.util.Map;

/** A change of a row held by a data object: INSERT, UPDATE or DELETE (1, 2, 3), and the row. */
public class ActionInfo {
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final int type;
    private final Row row;

    ActionInfo(int type, Row row) {
        this.type = type;
        this.row = row;
    }

    public int getOperation() {
        return type;
    }

    public Row getValue() {
        return row;
    }

    /**
     * The change as XML: &lt;operation type="delete"&gt;&lt;Table_PK KEY="v"/&gt;&lt;Table COLUMN="v" .../&gt;&lt;/operation&gt;
     * (the _PK element holds the row's primary key columns).
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<operation type=\"").append(type == INSERT ? "insert" : type == UPDATE ? "update" : "delete")
                .append("\">");
        Map<String, Object> stored = row.originalValues() != null ? row.originalValues() : row.values();
        sb.append('<').append(row.getTableName()).append("_PK");
        for (Object k : row.getPKColumns()) {
            Object v = stored.containsKey(k) ? stored.get(k) : row.values().get(k);
            if (v != null) {
                sb.append(' ').append(k).append("=\"").append(xml(String.valueOf(v))).append('"');
            }
        }
        sb.append("/><").append(row.getTableName());
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object v = e.getValue();
            if (v != null) {
                sb.append(' ').append(e.getKey()).append("=\"").append(xml(String.valueOf(v))).append('"');
            }
        }
        return sb.append("/></operation>").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
