/*
 * Shared keys, logger names, message fragments and a size limit for USB reporting.
 */
package com.adventnet.sym.webclient.usb;

public class USBConstants {

    /**
     * Each AGENT_PARAMS value is the literal key text, so changing a value changes which key is
     * looked up.
     */
    public static final String AGENT_PARAMS_COMPUTERNAME = "COMPUTER_NAME";
    public static final String AGENT_PARAMS_DOMAIN_NETBIOS_NAME = "DOMAIN_NETBIOS_NAME";
    public static final String AGENT_PARAMS_ERROR_CODE = "ERROR_CODE";
    public static final String AGENT_PARAMS_REMARKS_EN = "REMARKS_EN";
    public static final String AGENT_PARAMS_CUSTOMER_ID = "CUSTOMER_ID";
    public static final String AGENT_PARAMS_RESOURCE_ID = "RESOURCE_ID";
    public static final String AGENT_PARAMS_REMOTE_OFFICE_ID = "REMOTE_OFFICE_ID";
    public static final String AGENT_PARAMS_REPORT_TYPE = "REPORT_TYPE";
    public static final String AGENT_PARAMS_EVENT_TIME = "EVENT_TIME";
    public static final String AGENT_PARAMS_REMARKS = "REMARKS";
    public static final String AGENT_PARAMS_UNIQUE_VALUE = "UNIQUE_VALUE";
	
    /**
     * USBDetailReportTRAction gets its logger through LOG_USB_REPORT, so logging configured under
     * that name controls its output.
     */
    public static final String LOG_USB_SUMMARY="USBReportSummaryLog";
    public static final String LOG_USB_REPORT = "USBReportLogger";
    public static final String LOG_USB_REPORT_ERR = "USBReportErrLogger";

    /**
     * Fixed leading fragments of SAX parser error messages, usable to recognise those parse
     * failures by their message text.
     */
    public static final String SAXPARSE_INVALIDCHAR_ERR_MSG = "An invalid XML character";
    public static final String SAXPARSE_TAG_ERR_MSG = "XML document structures must start and end within the same entity";
	public static final int MAX_USB_DATA_READ=500;

}
