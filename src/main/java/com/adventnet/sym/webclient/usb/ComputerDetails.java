/*
 * Plain holder of one computer's report values, such as name, domain, remarks, error code and
 * related IDs, in public mutable fields.
 */
package com.adventnet.sym.webclient.usb;

public class ComputerDetails {
    public String strComputerName;
    public String strDomainName;
    public String strRemarks;
    public String strRemarks_en;
    public String strErrorCode;
    public int iReporttype;
    public Long lCustomerId;
    public Long lRemoteOfficeID;
    public Long lResourceId;
    public Long lEventDateTime;
    public String strUniqueValue;
    public Integer osPlatForm;
}
