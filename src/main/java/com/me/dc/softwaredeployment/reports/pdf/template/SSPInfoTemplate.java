/*
 * An empty subclass, so it behaves exactly as PDFiTextTemplate.
 */
package com.me.dc.softwaredeployment.reports.pdf.template;

import com.me.ems.report.pdf.itext.template.PDFiTextTemplate;

public class SSPInfoTemplate extends PDFiTextTemplate {

}
