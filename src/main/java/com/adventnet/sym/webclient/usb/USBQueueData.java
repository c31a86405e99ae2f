package com.adventnet.sym.webclient.usb;

/**
 * One USB report an agent posted, while USBReportServlet reads it: the report's XML and the
 * computer it came from.
 */
public class USBQueueData {

    public StringBuilder strXMLBuilder = new StringBuilder();

    public ComputerDetails objComputerDetails;
}
