/*
 * Collects the alert data for one audit, customer and technician into a single data object, writes
 * it to an XML file and turns that into HTML with an XSL stylesheet, and renders the same data as
 * a PDF report. generateMailContents drives the flow. generateXMLFile gathers and merges the
 * per-table data objects, calls generatePDFFile, and then writes the XML. generateHTMLFile then
 * applies a localized copy of the stylesheet. The file locations come from static path getters
 * that join the installation directory with fixed relative folders, so every run targets the same
 * file names. Other methods read the per-alert-type email switches and count alert rows into a
 * JSON payload, using the same table readers.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Do2XmlConverterException;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.me.dc.inventory.core.pdf.FontProperties;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONObject;

/**
 * Apart from the shared font settings the class keeps no per-run state. The path getters, data
 * readers, generateHTMLFile and getInvCustomPayLoad are static, so they can be used without an
 * instance; the PDF builders are instance methods because they use fontProperties.
 */
public class InvAlertsMailGenerator {
	/**
	 * Every message goes through SyMLogger with this logger and with sourceClass as the class
	 * label.
	 */
	private static Logger logger = Logger.getLogger("InventoryLog");
	private static String sourceClass = "InvAlertsMailGenerator";

	/**
	 * String.join with an empty first and last part puts a separator at both ends. On a Unix-style
	 * system this gives "/webapps/.../emailReports/", which can be appended straight to the
	 * installation directory and followed by a bare file name.
	 */
	private static final String INV_EMAIL_REPORTS_DIR = String.join(
			File.separator, "", "webapps", "DesktopCentral", "inventory", "emailReports", "");
	/**
	 * Built the same way as the reports folder, with a separator at each end, but it points under
	 * conf, where the untranslated stylesheet lives.
	 */
	private static final String INV_EMAIL_REPORTS_XSL_DIR = String.join(
			File.separator, "", "conf", "InventoryManagement", "xsl", "");
	private static final String INV_ALERT_DATA_XML = "AlertData.xml";
	private static final String INV_ALERT_HTML = "AlertHTML.html";
	private static final String INV_ALELRT_PDF = "InventoryAlerts.pdf";
	private static final String INV_EMAIL_REPORTS_XSL = "emailReports.xsl";
	/**
	 * Instance-held fonts and colours for titles, header cells and borders. The data cells use
	 * PDFUtil's static black_text_small instead.
	 */
	private final FontProperties fontProperties = new FontProperties();
	/**
	 * Appends the reports folder and AlertData.xml to the installation directory; with an
	 * installation directory of /opt/srv the result ends in
	 * .../inventory/emailReports/AlertData.xml. Returns null if the directory lookup throws, and
	 * generateXMLFile then writes no XML and reports failure.
	 */
	public static String getXMLFilePath() {
		String sourceMethod = "getXMLFilePath";
		String xmlPathName = null;
		try {
			String serverHome = SyMUtil.getInstallationDir();
			xmlPathName = serverHome + INV_EMAIL_REPORTS_DIR + INV_ALERT_DATA_XML;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting XML file path", ex);
		}
		return xmlPathName;
	}

	/**
	 * Points at the untranslated stylesheet. generateMailContents does not use this file directly;
	 * it passes the path to SyMUtil.createI18NxslFile to get a localized copy. Returns null when
	 * the installation directory lookup throws.
	 */
	public static String getXSLFilePath() {
		String sourceMethod = "getXSLFilePath";
		String xslPathName = null;
		try {
			String serverHome = SyMUtil.getInstallationDir();
			xslPathName = serverHome + INV_EMAIL_REPORTS_XSL_DIR + INV_EMAIL_REPORTS_XSL;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting XSL file path", ex);
		}
		return xslPathName;
	}

	/**
	 * Output target of the XSL transform. A null result, from a failed directory lookup, makes
	 * generateHTMLFile log a warning and return false.
	 */
	public static String getHTMLFilePath() {
		String sourceMethod = "getHTMLFilePath";
		String htmlPathName = null;
		try {
			String serverHome = SyMUtil.getInstallationDir();
			htmlPathName = serverHome + INV_EMAIL_REPORTS_DIR + INV_ALERT_HTML;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting HTML file path", ex);
		}
		return htmlPathName;
	}

	/**
	 * Path that generatePDFFile deletes and then rewrites on each run. It is null if the
	 * installation directory lookup throws.
	 */
	public static String getPDFFilePath() {
		String sourceMethod = "getPDFFilePath";
		String pdfFilePathName = null;
		try {
			String serverHome = SyMUtil.getInstallationDir();
			pdfFilePathName = serverHome + INV_EMAIL_REPORTS_DIR + INV_ALELRT_PDF;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting ProhibitedSW PDF file path", ex);
		}
		return pdfFilePathName;
	}

	/**
	 * Rewrites the XML file in place: it reads the whole file as text, re-decodes it as UTF-8,
	 * strips character-reference prefixes and writes the result back as UTF-8 bytes. It is called
	 * only from the retry path in generateMailContents, after a first transform has thrown.
	 */
	private static void removeUnwantedCharacters(String xmlFile) throws Exception {
		String mailContents = null;
		InputStream fis = null;
		BufferedInputStream bis = null;
		DataInputStream dis = null;
		// The three streams wrap one another. The finally block closes all three, whether reading
		// finished or threw.
		fis = ApiFactoryProvider.getFileAccessAPI().readFile(xmlFile);
		bis = new BufferedInputStream(fis);
		dis = new DataInputStream(bis);

		try {
			// Starts as an empty string, so the later contains and replaceAll calls still work
			// when nothing could be read.
			mailContents = "";
			// DataInputStream.readLine turns each byte into one char, so getBytes("ISO-8859-1")
			// recovers the original bytes and new String(..., "UTF-8") decodes multi-byte
			// sequences; for example, the two bytes of an accented letter become one char instead
			// of two. Line terminators are not kept, so the lines are joined end to end. If
			// reading throws, the text gathered so far is kept and still written back.
			while (dis.available() != 0) {
				mailContents = mailContents + new String(dis.readLine().getBytes("ISO-8859-1"), "UTF-8");
			}
		} catch (Exception e) {
			// Silently ignore any exceptions
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}

				if (bis != null) {
					bis.close();
				}

				if (dis != null) {
					dis.close();
				}
			} catch (Exception e) {
				// Silently handle any exceptions in closing the streams.
			}
		}

		// Removes the prefixes "&#14" through "&#31" wherever they occur. For example "&#20;"
		// leaves only ";" behind.
		for (int i = 14; i <= 31; i++) {
			// replaceAll takes a regular expression, but these strings contain no special regex
			// characters, so they match literally.
			String referenceChar = "&#" + i;
			if (mailContents.contains(referenceChar)) {
				mailContents = mailContents.replaceAll(referenceChar, "");
			}
		}

		// Any "&#" still present is then stripped on its own, leaving its digits and terminator in
		// the text. For example "&#9;" becomes "9;".
		if (mailContents.contains("&#")) {
			mailContents = mailContents.replaceAll("&#", "");
		}
		// Writes back to the same path, so the retry in generateMailContents reads the cleaned
		// text.
		ApiFactoryProvider.getFileAccessAPI().writeFile(xmlFile, mailContents.getBytes("UTF-8"));
	}

	/**
	 * Returns true when the XML step and the HTML step both succeed. If the first transform throws
	 * a TransformerException, the XML is cleaned with removeUnwantedCharacters and the transform
	 * is tried once more. Any failure in that second attempt leaves the result false.
	 */
	public boolean generateMailContents(Long auditID, Long customerID, Long technicianID) {
		String sourceMethod = "generateMailContents";
		boolean generated = generateXMLFile(auditID, customerID, technicianID);
		if (generated == false) {
			SyMLogger.warning(logger, sourceClass, sourceMethod,
					"XML is not generated.  Mail Contents could not be generated.");
			return false;
		}
		String xslFile = getXSLFilePath();
		// Produces a localized copy of the stylesheet under a temporary name. generateHTMLFile
		// deletes that copy after a successful transform, so each call builds a fresh one.
		String i118nXSLFile = SyMUtil.createI18NxslFile(xslFile,
				"email-reports-temp.xsl");
		String xmlFile = getXMLFilePath();
		String htmlFile = getHTMLFilePath();
		// If createI18NxslFile returns an empty path, the transform is skipped entirely and
		// generated keeps the true from the XML step.
		if (!i118nXSLFile.equals("")) {
			try {
				generated = generateHTMLFile(i118nXSLFile, xmlFile, htmlFile);
			} catch (TransformerException e) {
				// Reset first, so that an exception thrown inside the retry leaves the method
				// reporting failure.
				generated = false;
				try {
					// The failed first attempt threw before it reached the delete of the
					// stylesheet copy, so the same copy is still there for this second try.
					removeUnwantedCharacters(xmlFile);
					generated = generateHTMLFile(i118nXSLFile, xmlFile, htmlFile);
				} catch (TransformerException ex) {
					SyMLogger.error(logger, sourceClass, sourceMethod,
							"TransformerException while generating HTML file for inventory mail alerts",
							ex);
				} catch (Exception ex) {
					SyMLogger.error(logger, sourceClass, sourceMethod,
							"Exception while generating HTML file for inventory mail alerts",
							ex);
				}

				// The exception from the first attempt is logged after the retry, whether or not
				// the retry succeeded.
				SyMLogger.error(logger, sourceClass, sourceMethod,
						"Exception while generating HTML file for inventory mail alerts",
						e);
			}
		}

		// Also catches a false return from generateHTMLFile, which happens on a null path, a
		// missing file or any exception other than a transform error.
		if (generated == false) {
			SyMLogger.warning(logger, sourceClass, sourceMethod,
					"HTML is not generated.  Mail Contents could not be generated.");
			return false;
		}
		SyMLogger.debug(logger, sourceClass, sourceMethod,
				"Mail Contents Successfully generated and stored in the location : "
						+ getHTMLFilePath());
		return true;
	}

	/**
	 * Starts from an empty data object and merges each reader's result in a fixed order: server
	 * info, audit time, scan summary, prohibited software, new hardware, new software,
	 * under-licensed software and expired licenses. Returns true only if the XML file was written.
	 * The PDF step runs before that, and its outcome does not change the return value.
	 */
	private boolean generateXMLFile(Long auditID, Long customerID, Long technicianID) {
		String sourceMethod = "generateXMLFile";
		OutputStream xmlStream = null;
		boolean generated = false;
		try {
			DataObject mailContentsDobj = SyMUtil.getPersistence()
					.constructDataObject();

			DataObject serverInfoDobj = getServerInfoDobj();
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"Server Info Data Object Obtained is : " + serverInfoDobj);
			// Each reader returns null on failure. These null checks leave that part out and still
			// merge the rest, so the XML can be written with only some of the data.
			if (serverInfoDobj != null) {
				mailContentsDobj.merge(serverInfoDobj);
			}

			DataObject auditTimeDobj = getAuditTimeIntervalDobj(auditID);
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"Audit Time Interval Data Object Obtained is : "
							+ auditTimeDobj);
			if (auditTimeDobj != null) {
				mailContentsDobj.merge(auditTimeDobj);
			}

			DataObject scanSummaryDobj = getScanSummaryDobj(customerID,
					technicianID);
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"Scan Summary Data Object Obtained is : " + scanSummaryDobj);
			if (scanSummaryDobj != null) {
				mailContentsDobj.merge(scanSummaryDobj);
			}

			DataObject prohibitedSWDobj = getProhibitedSWDobj(customerID,
					technicianID);
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"Prohibited Software Data Object Obtained is : "
							+ prohibitedSWDobj);
			if (prohibitedSWDobj != null) {
				mailContentsDobj.merge(prohibitedSWDobj);
			}

			DataObject newHWDobj = getNewlyDetectedHWDobj(customerID,
					technicianID);
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"New Hardware detected Data Object Obtained is : "
							+ newHWDobj);
			if (newHWDobj != null) {
				mailContentsDobj.merge(newHWDobj);
			}

			DataObject newSWDobj = getNewlyDetectedSWDobj(customerID,
					technicianID);
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"New Hardware detected Data Object Obtained is : "
							+ newSWDobj);
			if (newSWDobj != null) {
				mailContentsDobj.merge(newSWDobj);
			}

			DataObject underLicenseDobj = getUnderLicenseSWDobj(customerID,
					technicianID);
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"New Under Licensed SW Data Object Obtained is : "
							+ underLicenseDobj);
			if (underLicenseDobj != null) {
				mailContentsDobj.merge(underLicenseDobj);
			}

			DataObject licExpDobj = getExipredSWLicenseDobj(customerID,
					technicianID);
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"New License Expired Data Object Obtained is : "
							+ licExpDobj);
			if (licExpDobj != null) {
				mailContentsDobj.merge(licExpDobj);
			}

			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"Merged Data Object to generate XML is : "
							+ mailContentsDobj);
			// The PDF is built from the merged object before the XML is written. generatePDFFile
			// catches its own errors and returns null on failure, and that result is not used
			// here.
			generatePDFFile(mailContentsDobj, customerID, technicianID);
			String xmlPathName = getXMLFilePath();
			if (xmlPathName != null) {
				// The root element name is looked up from DCMetaDataUtil by the file path and
				// passed to Do2XmlConverter along with the merged object.
				String xmlRootTag = DCMetaDataUtil.getInstance()
						.getRootTagName(xmlPathName);
				// The XML is written only when the path could be built; with a null path,
				// generated stays false.
				xmlStream = ApiFactoryProvider.getFileAccessAPI().writeFile(
						xmlPathName);
				Do2XmlConverter.transform(mailContentsDobj, xmlStream,
						xmlRootTag, true);
				SyMLogger.info(logger, sourceClass, sourceMethod,
						"Successfully created xml file : " + xmlPathName);
				generated = true;
			}
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"DataAccessException while generating XML file for inventory mail alerts",
					ex);
		} catch (Do2XmlConverterException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Do2XmlConverterException while generating XML file for inventory mail alerts",
					ex);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while generating XML file for inventory mail alerts",
					ex);
		} finally {
			try {
				// Closed in finally, so the file handle is released even when the conversion
				// throws.
				if (xmlStream != null) {
					xmlStream.close();
				}
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod,
						"Exception while closing xmlStream", e);
			}
		}
		return generated;
	}

	/**
	 * Applies the stylesheet to the XML, writes the HTML, and then deletes the stylesheet file.
	 * Only a TransformerException is rethrown (after it is logged), and that is what lets
	 * generateMailContents retry. A missing file or any other exception is logged and results in
	 * false.
	 */
	public static boolean generateHTMLFile(String xslFile, String xmlFile,
			String htmlFile) throws TransformerException {
		String sourceMethod = "generateHTMLFile";
		OutputStream fos = null;
		InputStream xslfileObj = null;
		InputStream xmlfileObj = null;
		boolean generated = false;
		try {
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"xslFile : " + xslFile);
			SyMLogger.debug(logger, sourceClass, sourceMethod,
					"xmlFile : " + xmlFile);
			SyMLogger.debug(logger, sourceClass, sourceMethod, "htmlFile : "
					+ htmlFile);
			if ((xslFile == null) || (xmlFile == null) || (htmlFile == null)) {
				SyMLogger
						.warning(logger, sourceClass,
								sourceMethod,
								"File Name is NULL.  Cannot create HTML File");
				return false;
			}
			// The stylesheet is opened with a plain FileInputStream, while the XML is read and the
			// HTML written through the file access API.
			xslfileObj = new FileInputStream(xslFile);
			xmlfileObj = ApiFactoryProvider.getFileAccessAPI().readFile(
					xmlFile);

			fos = ApiFactoryProvider.getFileAccessAPI().writeFile(htmlFile);

			Transformer transformer = XMLUtils
					.getTransformerInstance(xslfileObj);
			transformer.transform(new StreamSource(xmlfileObj), new StreamResult(
					fos));
			// The delete is reached only after a successful transform, so a run that throws leaves
			// the stylesheet in place for the retry.
			File fileObj = new File(xslFile);
			fileObj.delete();
			generated = true;
		} catch (FileNotFoundException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"FileNotFoundException while generating HTML file for inventory mail alerts",
					ex);
		} catch (TransformerException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"TransformerException while generating HTML file for inventory mail alerts",
					ex);
			throw ex;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while generating HTML file for inventory mail alerts",
					ex);
		} finally {
			// Each stream is closed in its own try, so a failing close does not stop the others
			// from closing.
			if (xslfileObj != null) {
				try {
					xslfileObj.close();
				} catch (IOException ex) {
					SyMLogger.error(logger, sourceClass, sourceMethod,
							"Exception while closing file output stream", ex);
				}
			}
			if (xmlfileObj != null) {
				try {
					xmlfileObj.close();
				} catch (IOException ex) {
					SyMLogger.error(logger, sourceClass, sourceMethod,
							"Exception while closing file input stream", ex);
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					SyMLogger.error(logger, sourceClass, sourceMethod,
							"Exception while closing file output stream", ex);
				}
			}
		}
		return generated;
	}

	/**
	 * Reads the global EMAIL_ALERT flag from the DCAlertType row for this alert type id. It
	 * returns false when no row is found or the read fails.
	 */
	public boolean isEmailAlertEnabled(int alertType) {
		String sourceMethod = "isEmailAlertEnabled";
		boolean enabled = false;
		Criteria criteria = new Criteria(
				Column.getColumn("DCAlertType", "ALERT_TYPE_ID"),
				new Integer(alertType), 0);
		try {
			DataObject dataObject = SyMUtil.getPersistence().get("DCAlertType",
					criteria);
			Row row = dataObject.getFirstRow("DCAlertType");
			if (row != null) {
				// If the flag is null, unboxing it to boolean throws; the catch below keeps the
				// default false.
				enabled = (Boolean) row.get("EMAIL_ALERT");
			}
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"DataAccessException while getting alert enabled status for alert type "
							+ alertType, ex);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting alert enabled status for alert type "
							+ alertType, ex);
		}
		return enabled;
	}

	/**
	 * Per-customer version of the switch, read from CustomerAlertTypeRel with criteria on both
	 * CUSTOMER_ID and ALERT_TYPE_ID. It returns false when nothing matches, when the read fails or
	 * when the flag is null.
	 */
	public boolean customerBasedAlertEnabled(long customerId, Long alertTypeId) {
		String sourceMethod = "customerBasedAlertEnabled";
		boolean enabled = false;
		try {
			Column cusAleRelCusCol = Column.getColumn(
					"CustomerAlertTypeRel", "CUSTOMER_ID");
			Column cusAleRelATypeCol = Column.getColumn(
					"CustomerAlertTypeRel", "ALERT_TYPE_ID");
			Criteria cusCri = new Criteria(cusAleRelCusCol,
					customerId, 0);
			Criteria aleTypeCri = new Criteria(cusAleRelATypeCol,
					alertTypeId, 0);
			Criteria cri = cusCri.and(aleTypeCri);
			DataObject dObj = SyMUtil.getPersistence().get("CustomerAlertTypeRel",
					cri);
			// The isEmpty guard means getValue is asked only when some row came back; an absent
			// mapping leaves the default false.
			if (!dObj.isEmpty()) {
				enabled = (Boolean) dObj.getValue("CustomerAlertTypeRel",
						"EMAIL_ALERT", cri);
			}
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"DataAccessException while getting alert enabled status for alert type "
							+ alertTypeId, ex);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting alert enabled status for alert type "
							+ alertTypeId, ex);
		}
		return enabled;
	}

	/**
	 * Technician-level variant: the same lookup in CustomerTechAlertTypeRel, with TECH_ID added to
	 * the and-chain of criteria. It takes three arguments against two for the other overload, and
	 * it returns false on no match, error or a null flag.
	 */
	public boolean customerBasedAlertEnabled(Long technicianID, Long customerId,
			Long alertTypeId) {
		String sourceMethod = "customerBasedAlertEnabled";
		SyMLogger.info(logger, sourceClass, sourceMethod,
				"customerBasedAlertEnabled : TechnicianID : " + technicianID);
		boolean enabled = false;
		try {
			Column cusAleRelCusCol = Column.getColumn(
					"CustomerTechAlertTypeRel", "CUSTOMER_ID");
			Column cusAleRelATypeCol = Column.getColumn(
					"CustomerTechAlertTypeRel", "ALERT_TYPE_ID");
			Criteria cusCri = new Criteria(cusAleRelCusCol,
					customerId, 0);
			Criteria aleTypeCri = new Criteria(cusAleRelATypeCol,
					alertTypeId, 0);
			// All three conditions are joined with and, so a row has to meet the customer, alert
			// type and technician conditions together.
			Criteria cri = cusCri
					.and(aleTypeCri)
					.and(new Criteria(Column.getColumn(
							"CustomerTechAlertTypeRel", "TECH_ID"), technicianID,
							0));
			DataObject dObj = SyMUtil.getPersistence().get(
					"CustomerTechAlertTypeRel", cri);
			if (!dObj.isEmpty()) {
				enabled = (Boolean) dObj.getValue("CustomerTechAlertTypeRel",
						"EMAIL_ALERT", cri);
			}
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"DataAccessException while getting alert enabled status for alert type "
							+ alertTypeId, ex);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting alert enabled status for alert type "
							+ alertTypeId, ex);
		}
		return enabled;
	}

	/**
	 * Builds in memory a single ServerParams row named productName, whose value is the I18N text
	 * for the key dc.xsl.common.dc; generateXMLFile merges it first. The empty WritableDataObject
	 * is created before anything that can throw, so a failure returns that object, possibly
	 * without the row, rather than null.
	 */
	public static DataObject getServerInfoDobj() {
		String sourceMethod = "getServerInfoDobj";
		DataObject dobj = null;
		try {
			dobj = new WritableDataObject();
			Row row = new Row("ServerParams");
			row.set("PARAM_NAME", "productName");
			row.set("PARAM_VALUE", I18N.getMsg("dc.xsl.common.dc"));
			dobj.addRow(row);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting DCServerInfo data object", ex);
		}
		return dobj;
	}

	/**
	 * Unlike the other readers, this one filters by audit id only. It returns null on failure.
	 * setAuditTimeOnPDF later reads the first row for the time range.
	 */
	private static DataObject getAuditTimeIntervalDobj(Long auditID) {
		String sourceMethod = "getAuditTimeIntervalDobj";
		DataObject dobj = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn(
					"InvCustTechAuditTimeInt", "AUDIT_ID"), auditID, 0);
			dobj = SyMUtil.getPersistence().get("InvCustTechAuditTimeInt",
					criteria);
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting InvCustTechAuditTimeInt data object", ex);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting InvCustTechAuditTimeInt data object", ex);
		}
		return dobj;
	}

	/**
	 * Reads the scan summary rows for this customer and technician. Each row's DOMAIN_NETBIOS_NAME
	 * drives both setAuditSummary and the per-domain loop in generatePDFFile, and if this table is
	 * missing from the merged object no PDF is made.
	 */
	private static DataObject getScanSummaryDobj(Long customerID,
			Long technicianID) {
		String sourceMethod = "getScanSummaryDobj";
		DataObject dobj = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn(
					"InvCustTechScanSummary", "CUSTOMER_ID"), customerID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"InvCustTechScanSummary", "TECH_ID"), technicianID, 0));
			dobj = SyMUtil.getPersistence().get("InvCustTechScanSummary",
					criteria);
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting scan summary data object", ex);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting scan summary data object", ex);
		}
		return dobj;
	}

	/**
	 * Uses the same customer and technician conditions plus two more on SOFTWARE_NAME and
	 * SOFTWARE_VERSION, each comparing against the pattern "*&#*" with comparator code 3. All four
	 * are joined with and. getInvCustomPayLoad counts rows from this same reader, so the mail and
	 * the payload see the same filtered set.
	 */
	private static DataObject getProhibitedSWDobj(Long customerID,
			Long technicianID) {
		String sourceMethod = "getProhibitedSWDobj";
		DataObject dobj = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn(
					"InvCustTechPSWSummary", "CUSTOMER_ID"), customerID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"InvCustTechPSWSummary", "TECH_ID"), technicianID, 0));
			criteria = criteria.and(new Criteria(Column.getColumn(
					"InvCustTechPSWSummary", "SOFTWARE_NAME"), "*&#*", 3));
			criteria = criteria.and(new Criteria(Column.getColumn(
					"InvCustTechPSWSummary", "SOFTWARE_VERSION"), "*&#*", 3));
			dobj = SyMUtil.getPersistence().get("InvCustTechPSWSummary",
					criteria);
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting prohibited software summary data object", ex);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting prohibited software summary data object", ex);
		}
		return dobj;
	}

	/**
	 * Filters only by customer and technician. The rows carry DOMAIN_NETBIOS_NAME, which
	 * isAlertsAvailable and setNewHardwareDetails use to split them by domain.
	 */
	private static DataObject getNewlyDetectedHWDobj(Long customerID,
			Long technicianID) {
		String sourceMethod = "getNewlyDetectedHWDobj";
		DataObject dobj = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn(
					"InvCustTechNewlyIdentifiedHW", "CUSTOMER_ID"), customerID,
					0);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"InvCustTechNewlyIdentifiedHW", "TECH_ID"), technicianID, 0));
			dobj = SyMUtil.getPersistence().get("InvCustTechNewlyIdentifiedHW",
					criteria);
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting hardware detected data object", ex);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting hardware detected data object", ex);
		}
		return dobj;
	}

	/**
	 * Adds the same extra SOFTWARE_NAME and SOFTWARE_VERSION conditions as getProhibitedSWDobj on
	 * top of the customer and technician filter.
	 */
	private static DataObject getNewlyDetectedSWDobj(Long customerID,
			Long technicianID) {
		String sourceMethod = "getNewlyDetectedSWDobj";
		DataObject dobj = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn(
					"InvCustTechNewlyDetectedSW", "CUSTOMER_ID"), customerID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"InvCustTechNewlyDetectedSW", "TECH_ID"), technicianID, 0));
			criteria = criteria.and(new Criteria(Column.getColumn(
					"InvCustTechNewlyDetectedSW", "SOFTWARE_NAME"), "*&#*", 3));
			criteria = criteria.and(new Criteria(Column.getColumn(
					"InvCustTechNewlyDetectedSW", "SOFTWARE_VERSION"), "*&#*", 3));
			dobj = SyMUtil.getPersistence().get("InvCustTechNewlyDetectedSW",
					criteria);
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting software detected data object", ex);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting software detected data object", ex);
		}
		return dobj;
	}

	/**
	 * These rows are not split by domain; setUnderLicenseDetails lists all of them in a single
	 * table.
	 */
	private static DataObject getUnderLicenseSWDobj(Long customerID,
			Long technicianID) {
		String sourceMethod = "getUnderLicenseSWDobj";
		DataObject dobj = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn(
					"InvCustTechUnderLicSWAlert", "CUSTOMER_ID"), customerID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"InvCustTechUnderLicSWAlert", "TECH_ID"), technicianID, 0));
			
			dobj = SyMUtil.getPersistence().get("InvCustTechUnderLicSWAlert",
					criteria);
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting InvUnderLicenseSWAlert data object", ex);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting InvUnderLicenseSWAlert data object", ex);
		}
		return dobj;
	}

	/**
	 * Like the under-licensed reader, this one has no domain split; setLicenseExpiredDetails
	 * prints every row it returns.
	 */
	private static DataObject getExipredSWLicenseDobj(Long customerID,
			Long technicianID) {
		String sourceMethod = "getExipredSWLicenseDobj";
		DataObject dobj = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn(
					"InvCustTechExpiredLicAlert", "CUSTOMER_ID"), customerID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"InvCustTechExpiredLicAlert", "TECH_ID"), technicianID, 0));
			dobj = SyMUtil.getPersistence().get("InvCustTechExpiredLicAlert",
					criteria);
		} catch (DataAccessException ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting InvExipredSWLicenseAlert data object", ex);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while getting InvExipredSWLicenseAlert data object", ex);
		}
		return dobj;
	}

	/**
	 * Renders the merged data as a PDF at getPDFFilePath and returns that path. It returns null
	 * when there is no scan summary data or when any step throws. Sections are written in this
	 * order: main title, audit time, summary table, per-domain alerts, then license information.
	 */
	private String generatePDFFile(DataObject mailContentsDobj, Long customerID,
			Long technicianID) {
		String fileName = getPDFFilePath();
		String sourceMethod = "generatePDFFile";
		OutputStream os = null;
		try {
			// The delete comes before the empty-data check, so once it succeeds a report from an
			// earlier run does not stay at this path when this run produces none.
			ApiFactoryProvider.getFileAccessAPI().deleteFile(fileName);
		
			// Without scan summary rows there are no domains and no summary to print, so no PDF is
			// produced; an empty merged object also stops here.
			if (mailContentsDobj.isEmpty() || !mailContentsDobj.containsTable("InvCustTechScanSummary")) {
				SyMLogger.info(logger, sourceClass, sourceMethod,"data object contains no values.  Method is returning");
				return null;
			}
			Document document = new Document();
			os = ApiFactoryProvider.getFileAccessAPI().writeFile(
					fileName);
			// Binding the writer to the document and stream has to happen before open, and open
			// has to come before any element is added.
			PdfWriter.getInstance(document, os);
			document.open();
			PDFUtil.setFonts();

			setMainTitle(document);
			setAuditTimeOnPDF(document, mailContentsDobj, customerID, technicianID);
			setAuditSummary(document, mailContentsDobj);

			// Each scan summary row names a domain. A domain gets a title and sections only if it
			// has at least one new hardware, new software or prohibited software row, so domains
			// with no alerts appear only in the summary table.
			Iterator domainIterator = mailContentsDobj.getRows("InvCustTechScanSummary");

			while (domainIterator.hasNext()) {
				Row scanSummaryRow = (Row) domainIterator.next();
				String domainName = (String) scanSummaryRow.get("DOMAIN_NETBIOS_NAME");
				if (isAlertsAvailable(domainName, mailContentsDobj)) {
					setTitle(document, "Inventory Details For " + domainName);
					setNewHardwareDetails(document, domainName, mailContentsDobj);
					setNewSoftwareDetails(document, domainName, mailContentsDobj);
					setProhibitedSWDetails(document, domainName, mailContentsDobj);
				}
			}
			// The license section appears when any of the four tables is in the data object. The
			// two builders below read only the customer-technician tables, and each returns
			// without output when its own table is missing.
			if (mailContentsDobj.containsTable("InvUnderLicSWAlert")|| mailContentsDobj.containsTable("InvExpiredLicAlert")||mailContentsDobj.containsTable("InvCustTechUnderLicSWAlert")||mailContentsDobj.containsTable("InvCustTechExpiredLicAlert")) {
				setTitle(document, "Software License Information");
				setUnderLicenseDetails(document, mailContentsDobj);
				setLicenseExpiredDetails(document, mailContentsDobj);
			}
			// Closing the document finishes the PDF; the output stream itself is closed in
			// finally.
			document.close();
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while creating file : " + fileName, ex);
			return null;
		}finally {
			try {
				if (os != null) {
				os.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return fileName;
	}

	/**
	 * Checks the three per-domain tables in order (new hardware, new software, prohibited
	 * software) and returns true at the first row whose DOMAIN_NETBIOS_NAME matches. An exception
	 * is logged and treated as no alerts.
	 */
	private boolean isAlertsAvailable(String domainName, DataObject mailContentsDobj) {
		String sourceMethod = "isAlertsAvailable";
		try {
			// The criteria are only built here. The matching runs against rows already in the
			// merged object, not against the database.
			Criteria newHWCriteria = new Criteria(Column.getColumn("InvCustTechNewlyIdentifiedHW", "DOMAIN_NETBIOS_NAME"), domainName, 0);
			Criteria newSWCriteria = new Criteria(Column.getColumn("InvCustTechNewlyDetectedSW", "DOMAIN_NETBIOS_NAME"), domainName, 0);
			Criteria prohbSWCriteria = new Criteria(Column.getColumn("InvCustTechPSWSummary", "DOMAIN_NETBIOS_NAME"), domainName, 0);
			Row newHWRow = mailContentsDobj.getRow("InvCustTechNewlyIdentifiedHW",newHWCriteria);
			if (newHWRow != null) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "isAlertsAvailable(" + domainName + ") is returning TRUE : New Hardware alert is present");
				return true;
			}
			Row newSWRow = mailContentsDobj.getRow("InvCustTechNewlyDetectedSW",newSWCriteria);
			if (newSWRow != null) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "isAlertsAvailable(" + domainName + ") is returning TRUE : New Software alert is present");
				return true;
			}
			Row prohbSWRow = mailContentsDobj.getRow("InvCustTechPSWSummary",prohbSWCriteria);
			if (prohbSWRow != null) {
				SyMLogger.info(logger, sourceClass, sourceMethod, "isAlertsAvailable(" + domainName + ") is returning TRUE : Prohibited Software alert is present");
				return true;
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in isAlertsAvailable() for domain : " + domainName, ex);
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "isAlertsAvailable(" + domainName + ") is returning FALSE");
		return false;
	}

	/**
	 * Draws a section heading as a one-column, borderless, full-width table with a blue
	 * background, spaced 10 before and 5 after. Errors are logged and rethrown, which ends PDF
	 * generation in generatePDFFile.
	 */
	private void setTitle(Document document, String title) throws Exception {
		String sourceMethod = "setTitle";

		try {
			PdfPTable pTable = new PdfPTable(1);
			PdfPCell cell = new PdfPCell(new Paragraph(title, fontProperties.tab_title));
			cell.setBackgroundColor(fontProperties.BLUE_BACKGROUND);
			cell.setColspan(1);
			cell.setBorder(Rectangle.NO_BORDER);
			pTable.addCell(cell);
			pTable.setWidthPercentage(100);
			pTable.setSpacingBefore(10);
			pTable.setSpacingAfter(5);
			document.add(pTable);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception; while adding title : " + title, ex);
			throw ex;
		}
	}
	/**
	 * Writes one bold line giving the audit range, the customer name and the technician. A missing
	 * audit row or a failing name lookup ends in the catch below, which rethrows and so aborts the
	 * PDF.
	 */
	private void setAuditTimeOnPDF(Document document, DataObject mailContentsDobj, Long customerID,
			Long technicianID) throws Exception {
		String sourceMethod = "setAuditTimeOnPDF";

		try {
			Row row = mailContentsDobj.getFirstRow("InvCustTechAuditTimeInt");
			String currentAuditTime = (String) row.get("CURR_AUDIT_TIME");
			String previousAuditTime = (String) row.get("PREV_AUDIT_TIME");
			String auditString = "Inventory Audit observed between " 
					+ previousAuditTime + " and "
					+ currentAuditTime + " for the customer "
					+ CustomerInfoUtil.getInstance().getCustomerName(customerID) + " and generated for the technician "
					+ DMUserHandler.getDCUser(technicianID);
			
			// A previous time of "--" or an empty one switches to the open-ended wording. For
			// example, with current time T the text reads "Inventory Audit observed till T for the
			// customer ..." instead of "between -- and T". A null previous time throws here and is
			// rethrown.
			if(previousAuditTime.equalsIgnoreCase("--") || previousAuditTime.equalsIgnoreCase("")){
				auditString = "Inventory Audit observed till " + currentAuditTime + " for the customer " + CustomerInfoUtil.getInstance().getCustomerName(customerID) + " and generated for the technician " + DMUserHandler.getDCUser(technicianID);
			}
			PdfPTable pTable = new PdfPTable(1);
			PdfPCell cell = new PdfPCell(new Paragraph(auditString, fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.WHITE);
			cell.setColspan(1);
			cell.setBorder(Rectangle.NO_BORDER);
			pTable.addCell(cell);
			pTable.setWidthPercentage(100);
			pTable.setSpacingBefore(10);
			pTable.setSpacingAfter(5);
			document.add(pTable);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception; while adding audit time ", ex);
			throw ex;
		}
	}

	/**
	 * Same banner layout as setTitle, but white with small dark blue text. Unlike the title
	 * methods it only logs errors, so a failed subtitle does not stop the section around it.
	 */
	private void setSubTitle(Document document, String subTitle) {
		String sourceMethod = "setSubTitle";

		try {
			PdfPTable pTable = new PdfPTable(1);
			PdfPCell cell = new PdfPCell(new Paragraph(subTitle, fontProperties.dark_blue_text_small));
			cell.setBackgroundColor(PDFUtil.WHITE);
			cell.setColspan(1);
			cell.setBorder(Rectangle.NO_BORDER);
			pTable.addCell(cell);
			pTable.setWidthPercentage(100);
			pTable.setSpacingBefore(10);
			pTable.setSpacingAfter(5);
			document.add(pTable);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception; while adding sub title : " + subTitle, ex);
		}
	}

	/**
	 * First element of every PDF: a fixed heading in large dark blue text on white. Errors are
	 * rethrown.
	 */
	private void setMainTitle(Document document) throws Exception {
		String sourceMethod = "setMainTitle";
		String title = "Inventory Audit Summary Report";
		try {
			PdfPTable pTable = new PdfPTable(1);
			PdfPCell cell = new PdfPCell(new Paragraph(title, fontProperties.dark_blue_text_big));
			cell.setBackgroundColor(PDFUtil.WHITE);
			cell.setColspan(1);
			cell.setBorder(Rectangle.NO_BORDER);
			pTable.addCell(cell);
			pTable.setWidthPercentage(100);
			pTable.setSpacingBefore(10);
			pTable.setSpacingAfter(5);
			document.add(pTable);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception; while adding title : " + title, ex);
			throw ex;
		}
	}

	/**
	 * Adds one five-column table: a header row, then one row per scan summary record with the
	 * domain name and four Integer counts. Any error is rethrown and aborts the PDF, for example a
	 * count that is null or not an Integer.
	 */
	private void setAuditSummary(Document document,
			DataObject mailContentsDobj) throws Exception {
		String sourceMethod = "setAuditSummary";
		try {
			PdfPTable pTable = new PdfPTable(5);
			// Relative widths out of 100: the domain column gets 40 and each count column 15.
			float[] widths = { 40, 15, 15, 15, 15 };
			pTable.setWidths(widths);
			PdfPCell cell = new PdfPCell(new Paragraph("Domain Name", fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph("Total Computers", fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph("Scan Success", fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph("Scan Failed", fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph("Not Scanned", fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			// Row counter for striping. It is incremented before the test, so the first data row
			// (i = 1) is white, the second (i = 2) uses ODD_ROW_BLUE, and the third is white
			// again.
			int i = 0;
			for (Iterator iterator = mailContentsDobj.getRows("InvCustTechScanSummary"); iterator.hasNext();) {
				Row scanSummaryRow = (Row) iterator.next();
				i++;
				Color colour = PDFUtil.WHITE;
				if (i % 2 == 0) {
					colour = PDFUtil.ODD_ROW_BLUE;
				}
				// With five columns, each record must add exactly five cells, otherwise later
				// values shift into the wrong columns.
				cell = new PdfPCell(new Paragraph((String) scanSummaryRow.get("DOMAIN_NETBIOS_NAME"),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(
						((Integer) scanSummaryRow.get("TOTAL_COMPUTERS_COUNT"))
								.toString(), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(
						((Integer) scanSummaryRow.get("SCAN_SUCCESS_COUNT"))
								.toString(), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(
						((Integer) scanSummaryRow.get("SCAN_FAILED_COUNT"))
								.toString(), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(
						((Integer) scanSummaryRow.get("SCAN_NOT_DONE_COUNT"))
								.toString(), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
			}
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10);
			document.add(pTable);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while setAuditSummary", ex);
			throw ex;
		}
	}

	/**
	 * Lists this domain's newly identified hardware in a four-column table. The subtitle and
	 * header row are added only when the first matching row is reached, so a domain with no
	 * hardware rows gets no subtitle, and the table is added with no cells. Errors are only
	 * logged, so the domain's other sections are still drawn.
	 */
	private void setNewHardwareDetails(Document document, String domainName, DataObject mailContentsDobj) {
		String sourceMethod = "setNewHardwareData";

		try {
			PdfPTable pTable = new PdfPTable(4);
			// Relative widths out of 100. The computers list gets the widest column, 40, and the
			// count column gets 10.
			float[] widths = { 30, 20, 10, 40 };
			pTable.setWidths(widths);
			Criteria criteria = new Criteria(Column.getColumn("InvCustTechNewlyIdentifiedHW", "DOMAIN_NETBIOS_NAME"), domainName, 0);
			int i = 0;
			for (Iterator iterator = mailContentsDobj.getRows("InvCustTechNewlyIdentifiedHW", criteria); iterator.hasNext();) {
				Row newHWRow = (Row) iterator.next();
				// i is still 0 only on the first pass, so the header is written exactly once, just
				// before the first data row.
				if (i == 0) {
					setSubTitle(document, "New Hardware");
					PdfPCell cell = new PdfPCell(new Paragraph("Hardware Name", fontProperties.black_text_bold));
					cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					pTable.addCell(cell);
					cell = new PdfPCell(new Paragraph("Hardware Type", fontProperties.black_text_bold));
					cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					pTable.addCell(cell);
					cell = new PdfPCell(new Paragraph("Detected Count", fontProperties.black_text_bold));
					cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					pTable.addCell(cell);
					cell = new PdfPCell(new Paragraph("Detected Computers", fontProperties.black_text_bold));
					cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					pTable.addCell(cell);
				}
				i++;
				Color colour = PDFUtil.WHITE;
				if (i % 2 == 0) {
					colour = PDFUtil.ODD_ROW_BLUE;
				}
				// Cells fill the table left to right. With four columns, every fourth addCell
				// starts a new table row, so each record adds exactly four cells.
				PdfPCell cell = new PdfPCell(new Paragraph((String) newHWRow.get("HW_NAME"),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph((String) newHWRow.get("HW_TYPE"),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(
						((Integer) newHWRow.get("DETECTED_COUNT")).toString(),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(
						(String) newHWRow.get("DETECTED_COMPUTERS"),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
			}
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10);
			document.add(pTable);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while setting new Hardware Details for domain : " + domainName,
					ex);
		}
	}

	/**
	 * Same layout, header-on-first-row rule and striping as setNewHardwareDetails, with software
	 * name and version in the first two columns.
	 */
	private void setNewSoftwareDetails(Document document, String domainName,
			DataObject mailContentsDobj) {
		String sourceMethod = "setNewSoftwareData";

		try {
			PdfPTable pTable = new PdfPTable(4);
			float[] widths = { 30, 20, 10, 40 };
			pTable.setWidths(widths);
			Criteria criteria = new Criteria(Column.getColumn(
					"InvCustTechNewlyDetectedSW", "DOMAIN_NETBIOS_NAME"), domainName,
					0);
			int i = 0;
			for (Iterator iterator = mailContentsDobj.getRows("InvCustTechNewlyDetectedSW",
					criteria); iterator.hasNext();) {
				Row newSWRow = (Row) iterator.next();
				if (i == 0) {
					setSubTitle(document, "New Software");
					PdfPCell cell = new PdfPCell(new Paragraph("Software Name",
							fontProperties.black_text_bold));
					cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					pTable.addCell(cell);
					cell = new PdfPCell(new Paragraph("Version",
							fontProperties.black_text_bold));
					cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					pTable.addCell(cell);
					cell = new PdfPCell(new Paragraph("Detected Count",
							fontProperties.black_text_bold));
					cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					pTable.addCell(cell);
					cell = new PdfPCell(new Paragraph("Detected Computers",
							fontProperties.black_text_bold));
					cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					pTable.addCell(cell);
				}
				i++;
				Color colour = PDFUtil.WHITE;
				if (i % 2 == 0) {
					colour = PDFUtil.ODD_ROW_BLUE;
				}
				PdfPCell cell = new PdfPCell(new Paragraph(
						(String) newSWRow.get("SOFTWARE_NAME"),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(
						(String) newSWRow.get("SOFTWARE_VERSION"),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(
						((Integer) newSWRow.get("DETECTED_COUNT")).toString(),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(
						(String) newSWRow.get("DETECTED_COMPUTERS"),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
			}
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10);
			document.add(pTable);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while setting new Software Details for domain : " + domainName,
					ex);
		}
	}

	/**
	 * Same pattern again, this time with the TOTAL_INSTALL_COUNT total and the INSTALLED_COMPUTERS
	 * list in the last two columns.
	 */
	private void setProhibitedSWDetails(Document document, String domainName,
			DataObject mailContentsDobj) {
		String sourceMethod = "setProhibitedSWData";

		try {
			PdfPTable pTable = new PdfPTable(4);
			float[] widths = { 30, 20, 10, 40 };
			pTable.setWidths(widths);
			Criteria criteria = new Criteria(Column.getColumn(
					"InvCustTechPSWSummary", "DOMAIN_NETBIOS_NAME"), domainName, 0);
			int i = 0;
			for (Iterator iterator = mailContentsDobj.getRows("InvCustTechPSWSummary",
					criteria); iterator.hasNext();) {
				Row prohbSWRow = (Row) iterator.next();
				if (i == 0) {
					setSubTitle(document, "Prohibited Software");
					PdfPCell cell = new PdfPCell(new Paragraph("Software Name",
							fontProperties.black_text_bold));
					cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					pTable.addCell(cell);
					cell = new PdfPCell(new Paragraph("Version",
							fontProperties.black_text_bold));
					cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					pTable.addCell(cell);
					cell = new PdfPCell(new Paragraph("Installations",
							fontProperties.black_text_bold));
					cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					pTable.addCell(cell);
					cell = new PdfPCell(new Paragraph("Installed Computers",
							fontProperties.black_text_bold));
					cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					pTable.addCell(cell);
				}
				i++;
				Color colour = PDFUtil.WHITE;
				if (i % 2 == 0) {
					colour = PDFUtil.ODD_ROW_BLUE;
				}
				PdfPCell cell = new PdfPCell(new Paragraph(
						(String) prohbSWRow.get("SOFTWARE_NAME"),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(
						(String) prohbSWRow.get("SOFTWARE_VERSION"),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(
						((Integer) prohbSWRow.get("TOTAL_INSTALL_COUNT")).toString(),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(
						(String) prohbSWRow.get("INSTALLED_COMPUTERS"),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
			}
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10);
			document.add(pTable);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while setting prohibited software Details for domain : " + domainName,
					ex);
		}
	}

	/**
	 * Returns without output when the customer-technician under-licensed table is absent.
	 * Otherwise it always adds a subtitle and a header, then one striped row per record with
	 * purchased, used and shortage counts read as Integers. Errors are only logged.
	 */
	private void setUnderLicenseDetails(Document document,
			DataObject mailContentsDobj) {
		String sourceMethod = "setUnderLicenseDetails";

		try {
			if (!mailContentsDobj.containsTable("InvCustTechUnderLicSWAlert")) {
				SyMLogger.info(logger, sourceClass, sourceMethod,
						"No UnderLicense Software Alert!!!");
				return;
			}
			setSubTitle(document, "Under Licensed Software");

			// Five columns with relative widths out of 100: 35 for the name, 20 for the version
			// and 15 for each count.
			PdfPTable pTable = new PdfPTable(5);
			float[] widths = { 35, 20, 15, 15, 15 };
			pTable.setWidths(widths);
			PdfPCell cell = new PdfPCell(new Paragraph("Software Name",
					fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph("Version",
					fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph("Purchased Count",
					fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph("Used Count",
					fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph("Shortage Count",
					fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			int i = 0;
			for (Iterator iterator = mailContentsDobj
					.getRows("InvCustTechUnderLicSWAlert"); iterator.hasNext();) {
				Row row = (Row) iterator.next();
				i++;
				Color colour = PDFUtil.WHITE;
				if (i % 2 == 0) {
					colour = PDFUtil.ODD_ROW_BLUE;
				}
				cell = new PdfPCell(new Paragraph((String) row.get("SOFTWARE_NAME"),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph((String) row.get("SOFTWARE_VERSION"),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(((Integer) row.get("PURCHASED_COUNT")).toString(), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(((Integer) row.get("USED_COUNT")).toString(), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(((Integer) row.get("SHORTAGE_COUNT")).toString(), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
			}
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10);
			document.add(pTable);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception while setting under license software alert", ex);
		}
	}

	/**
	 * Seven-column counterpart for expired licenses, with the same early return when its table is
	 * absent. Purchase and expiry dates are read as Strings and printed as stored.
	 */
	private void setLicenseExpiredDetails(Document document,
			DataObject mailContentsDobj) {
		String sourceMethod = "setLicenseExpiredDetails";

		try {
			if (!mailContentsDobj.containsTable("InvCustTechExpiredLicAlert")) {
				SyMLogger.info(logger, sourceClass, sourceMethod,
						"No License Expired Software Alert!!!");
				return;
			}
			setSubTitle(document, "Expired Software License");

			PdfPTable pTable = new PdfPTable(7);
			// Widths add up to 100. The software name gets the widest share at 25, and each of the
			// three counts gets 10.
			float[] widths = { 25, 15, 15, 15, 10, 10, 10 };
			pTable.setWidths(widths);
			PdfPCell cell = new PdfPCell(new Paragraph("Software Name",
					fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph("Version",
					fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph("Purchased Date",
					fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph("Expiry Date",
					fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph("Purchased Count",
					fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph("Used Count",
					fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			cell = new PdfPCell(new Paragraph("Shortage Count",
					fontProperties.black_text_bold));
			cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			int i = 0;
			for (Iterator iterator = mailContentsDobj
					.getRows("InvCustTechExpiredLicAlert"); iterator.hasNext();) {
				Row row = (Row) iterator.next();
				i++;
				Color colour = PDFUtil.WHITE;
				if (i % 2 == 0) {
					colour = PDFUtil.ODD_ROW_BLUE;
				}
				cell = new PdfPCell(new Paragraph((String) row.get("SOFTWARE_NAME"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph((String) row.get("SOFTWARE_VERSION"),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph((String) row.get("PURCHASED_DATE"),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph((String) row.get("EXPIRY_DATE"),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(((Integer) row.get("PURCHASED_COUNT")).toString(),PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(((Integer) row.get("USED_COUNT")).toString(), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(((Integer) row.get("SHORTAGE_COUNT")).toString(), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
			}
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10);
			document.add(pTable);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception while setting expired license alert", ex);
		}
	}

	/**
	 * Adds five alert counts to the given JSON object and returns that same object. Each count is
	 * the number of rows the matching reader returns for this customer and technician, or 0 when
	 * the reader gives null or an empty object. For example, two hardware rows and nothing else
	 * give newlyDetectedHW 2 and 0 for the rest.
	 */
	public static JSONObject getInvCustomPayLoad(JSONObject customPayLoad, Long customerID, Long technicianID) {
		String sourceMethod = "getInvCustomPayLoad";
		try {
			int newlyDetectedHW = 0, newlyDetectedSW = 0, psw = 0, underLicensed = 0, expiredLicensed = 0;

			DataObject dataObject = getNewlyDetectedHWDobj(customerID, technicianID);
			if (dataObject != null && !dataObject.isEmpty()) {
				newlyDetectedHW = dataObject.size("InvCustTechNewlyIdentifiedHW");
			}
			dataObject = getNewlyDetectedSWDobj(customerID, technicianID);
			if (dataObject != null && !dataObject.isEmpty()) {
				newlyDetectedSW = dataObject.size("InvCustTechNewlyDetectedSW");
			}
			dataObject = getProhibitedSWDobj(customerID, technicianID);
			if (dataObject != null && !dataObject.isEmpty()) {
				psw = dataObject.size("InvCustTechPSWSummary");
			}
			dataObject = getUnderLicenseSWDobj(customerID, technicianID);
			if (dataObject != null && !dataObject.isEmpty()) {
				underLicensed = dataObject.size("InvCustTechUnderLicSWAlert");
			}
			dataObject = getExipredSWLicenseDobj(customerID, technicianID);
			if (dataObject != null && !dataObject.isEmpty()) {
				expiredLicensed = dataObject.size("InvCustTechExpiredLicAlert");
			}

			// The puts come after all the reads, so an exception thrown while counting leaves none
			// of the five keys added. A null customPayLoad makes the first put throw; the error is
			// logged and null is returned.
			customPayLoad.put("newlyDetectedHW", newlyDetectedHW);
			customPayLoad.put("newlyDetectedSW", newlyDetectedSW);
			customPayLoad.put("psw", psw);
			customPayLoad.put("underLicensed", underLicensed);
			customPayLoad.put("expiredLicensed", expiredLicensed);

		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in getInvCustomPayLoad", e);
		}
		return customPayLoad;
	}
}
