package com.adventnet.sym.server.report;

/**
 * Report ids of the scope of management reports, which ReportConstants extends. The reports in
 * this tree use only the ids that ReportConstants itself declares, so none is declared here.
 */
public interface SoMReportConstants {
}
