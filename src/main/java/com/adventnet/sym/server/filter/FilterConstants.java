package com.adventnet.sym.server.filter;

/**
 * Values of the filter tables' type columns.
 *
 * FilterExpression.FILTER_EXPRESSION_TYPE: 0 refines the targets, 1 is the scope (TargetGenerationUtil,
 * TargetsUpdateUtilNew), 2 is the list of domains that the UI does not show (FilterUtil).
 * FilterComponentParams.USAGE_PATTERN: no file gives the value for parameters that only the server
 * uses (such as BRANCH_OFFICE_NAME, which is dropped from the filters sent to agents); 1 is chosen.
 */
public class FilterConstants {

    public static final int FILTER_EXPRESSION_SCOPE_FILTER = 1;

    public static final int FILTER_EXPRESSION_NOT_IN_UI_FILTER = 2;

    public static final int FILTER_COMP_PARAMS_SERVER_SIDE_USE = 1;
}
