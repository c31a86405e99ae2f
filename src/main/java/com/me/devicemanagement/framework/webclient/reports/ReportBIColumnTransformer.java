package com.me.devicemanagement.framework.webclient.reports;

/**
 * The handler class of a report BI column of TYPE 6 (CRColumnFilterHandler.HANDLER_CLASS): gives the value as the
 * column shows it.
 */
public interface ReportBIColumnTransformer {

    Object transform(String columnAlias, Object value);
}
