/*
 * Turns a view-filter condition on a custom report column into either a raw SQL fragment or a
 * query Criteria. Both public methods look up the column ID in the CRColumns table to get its
 * table and column aliases, then load that column's details. They act only when details exist and
 * the comparator maps to operator constant 0. If the column's default value is among the search
 * values, rows with NULL in the column match too, and an empty search list filters for NULL. The
 * native path builds its text through getCriteriaString, and exceptions are logged rather than
 * thrown.
 */
package com.me.dc.common.customcolumn.webclient.viewfilter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.webclient.reports.CustomReportUtil;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.customreport.CRConstantValues;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FilterCustomColumnHandler implements DCViewFilterHandler {

	static Logger out = Logger.getLogger(FilterCustomColumnHandler.class.getName());

	@Override
	public String getNativeDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
		// Returned as an empty string when the column row, its details or the operator check fail,
		// or when an exception is caught.
		StringBuilder criteriaString = new StringBuilder();

		try {
			String columnID = dcViewFilterCriteria.getColumnID().toString();
			String operatorValue = dcViewFilterCriteria.getComparator();
			List<String> searchList = dcViewFilterCriteria.getSearchValue();
			// A single "null" marker, which getCriteriaString turns into an IS NULL clause instead
			// of an IN list.
			List<String> nullValue = new ArrayList<>();
			nullValue.add("null");

			if (columnID != null && !columnID.equalsIgnoreCase("")) {
				// Long.valueOf throws NumberFormatException for a non-numeric ID, and the catch
				// below logs it.
				Row columnRow = DBUtil.getRowFromDB("CRColumns", "COLUMN_ID", Long.valueOf(columnID));
				if (columnRow != null) {
					// Concatenating with "" turns a missing alias into the text "null" rather than
					// throwing.
					String tableNameAlias = (columnRow.get("TABLE_NAME_ALIAS") + "").trim();
					String columnNameAlias = (columnRow.get("COLUMN_NAME_ALIAS") + "").trim();
					DataObject columnDetails = CustomReportUtil.getDataObjectForDynamicColumn(tableNameAlias, columnNameAlias);
					Integer operatorConstant = CRConstantValues.getOperatorValue(operatorValue);
					if (columnDetails != null && !columnDetails.isEmpty() && operatorConstant.intValue() == 0) {
						Row customColumnRow = columnDetails.getFirstRow("ColumnDetails");
						String defaultValue = (String)customColumnRow.get("DEFAULT_VALUE");
						// The match ignores case. Example: default "N/A" with search ["n/a","x"]
						// gives " ((T.C is NULL ) OR (T.C in ('n/a','x' ))) ".
						if (defaultValue != null && !searchList.isEmpty() && searchList.stream().anyMatch(defaultValue::equalsIgnoreCase)) {
							criteriaString.append(" ");
							criteriaString.append("(");

							criteriaString.append(getCriteriaString(tableNameAlias, columnNameAlias, nullValue));
							criteriaString.append(" ");
							criteriaString.append("OR");
							criteriaString.append(" ");
							criteriaString.append(getCriteriaString(tableNameAlias, columnNameAlias, searchList));

							criteriaString.append(")");
							criteriaString.append(" ");
						} else {
							// An empty list is replaced by the null marker, so the fragment
							// becomes "(T.C is NULL )" and never an empty IN list.
							searchList = searchList.isEmpty() ? nullValue : searchList;
							criteriaString.append(" ");
							criteriaString.append(getCriteriaString(tableNameAlias, columnNameAlias, searchList));
							criteriaString.append(" ");
						}
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.WARNING, "Exception occured at getNativeDCViewFilterCriteria", e);
		}
		return criteriaString.toString();
	}

	@Override
	public Criteria getDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
		// Stays null, and null is returned, when any lookup or the operator check fails or an
		// exception is caught.
		Criteria resultCriteria = null;

		try {
			String columnID = dcViewFilterCriteria.getColumnID().toString();
			String operatorValue = dcViewFilterCriteria.getComparator();
			List<String> searchList = dcViewFilterCriteria.getSearchValue();

			if (columnID != null && !columnID.equalsIgnoreCase("")) {
				Row columnRow = DBUtil.getRowFromDB("CRColumns", "COLUMN_ID", Long.valueOf(columnID));
				if (columnRow != null) {
					String tableNameAlias = (columnRow.get("TABLE_NAME_ALIAS") + "").trim();
					String columnNameAlias = (columnRow.get("COLUMN_NAME_ALIAS") + "").trim();
					DataObject columnDetails = CustomReportUtil.getDataObjectForDynamicColumn(tableNameAlias, columnNameAlias);
					Integer operatorConstant = CRConstantValues.getOperatorValue(operatorValue);
					if (columnDetails != null && !columnDetails.isEmpty() && operatorConstant.intValue() == 0) {
						Row customColumnRow = columnDetails.getFirstRow("ColumnDetails");
						String defaultValue = (String)customColumnRow.get("DEFAULT_VALUE");
						// Unlike the native path, contains compares case-sensitively, so the NULL
						// and default clauses are added only on an exact match.
						if (defaultValue != null && searchList.contains(defaultValue)) {
							Criteria nullCriteria = new Criteria(new Column(tableNameAlias, columnNameAlias), null, QueryConstants.EQUAL);
							Criteria searchValueCriteria = new Criteria(new Column(tableNameAlias, columnNameAlias), defaultValue, QueryConstants.EQUAL);
							resultCriteria = nullCriteria.or(searchValueCriteria);
						}

						// The whole search list is added with comparator 8, either alone or
						// OR-ed onto the NULL/default criteria. An empty search list means
						// filtering for NULL, as on the native path.
						if (resultCriteria != null) {
							resultCriteria = resultCriteria.or(new Criteria(new Column(tableNameAlias, columnNameAlias),
									searchList.toArray(), QueryConstants.IN));
						} else if (searchList.isEmpty()) {
							resultCriteria = new Criteria(new Column(tableNameAlias, columnNameAlias), null, QueryConstants.EQUAL);
						} else {
							resultCriteria = new Criteria(new Column(tableNameAlias, columnNameAlias),
									searchList.toArray(), QueryConstants.IN);
						}
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.WARNING, "Exception occured at getDCViewFilterCriteria", e);
		}
		return resultCriteria;
	}

	/**
	 * Builds "(T.C is NULL )" when any value equals "null" ignoring case, and then drops every
	 * other value. Otherwise it builds "(T.C in ('a','b' ))". An empty list would give "(T.C in (
	 * ))", but neither caller passes one: the OR branch needs a non-empty list and the other
	 * branch substitutes the marker.
	 */
	private String getCriteriaString(String tableNameAlias, String columnNameAlias, List<String> searchValue) {
		StringBuilder criteriaString = new StringBuilder();

		criteriaString.append("(");
		criteriaString.append(tableNameAlias);
		criteriaString.append(".");
		criteriaString.append(columnNameAlias);

		Integer size = searchValue.size();
		if (searchValue.stream().noneMatch(value -> ("null").equalsIgnoreCase(value))) {
			criteriaString.append(" ");
			criteriaString.append("in");
			criteriaString.append(" ");
			criteriaString.append("(");
			// The counter is 1-based so it can be compared with size, and breaking at the last
			// element keeps a trailing comma out of the list.
			for (int i = 1; i <= size; i++) {
				criteriaString.append("'");
				// Quotes are doubled so a value cannot break out of the SQL literal
				criteriaString.append(String.valueOf(searchValue.get(i - 1)).replace("'", "''"));
				criteriaString.append("'");
				if (size == i) {
					break;
				}
				criteriaString.append(",");
			}
			criteriaString.append(" ");
			criteriaString.append(")");
		} else {
			criteriaString.append(" ");
			criteriaString.append("is");
			criteriaString.append(" ");
			criteriaString.append("NULL");
			criteriaString.append(" ");
		}
		criteriaString.append(")");

		return criteriaString.toString();
	}
}
