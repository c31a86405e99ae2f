// Stand-in for the maker's persistence framework (UPDATE statement); no registry serves it.
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

/** UPDATE of one table: column values (plain values or Columns/expressions), criteria, joins. */
public interface UpdateQuery {
    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumnsMap();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();
}
