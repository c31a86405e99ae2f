/*
 * Builds absolute URLs for a configured help desk server from its stored protocol, host and port.
 * It also URL-encodes values in ISO-8859-1 and reads or writes XML documents. Failures are printed
 * or logged and turned into null or the unchanged input instead of being thrown, so callers must
 * check what they get back.
 */
package com.adventnet.sym.server.mesolutions.util;

import com.me.devicemanagement.framework.server.util.DMSecurityUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class DCGeneralUtil {

	/**
	 * Used both for URL-encoding and as the declared encoding of serialised XML.
	 */
	private static final String ENCODING = "ISO-8859-1";

	static final String APPNAME = "HelpDesk";

	private static Logger logger = Logger.getLogger("SDPLogger");

	private static DCGeneralUtil util = null;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static DCGeneralUtil getInstance() {
		if (util == null) {
			util = new DCGeneralUtil();
		}
		return util;
	}

	public URL getURLForRunningAppln(final String appName, final String pageStr) {
		URL url = null;
		try {
			final Properties serverProps = SolutionUtil.getInstance().getServerSettings(appName);

			if (serverProps == null || serverProps.getProperty("SERVER") == null
					|| serverProps.getProperty("PORT") == null || serverProps.getProperty("PROTOCOL") == null
					|| pageStr == null) {
				return null;
			}
			final String urlStr = serverProps.getProperty("PROTOCOL") + "://" + serverProps.getProperty("SERVER") + ":"
					+ serverProps.getProperty("PORT") + "/" + pageStr;
			url = new URL(urlStr);
		} catch (final Exception ex) {
			ex.printStackTrace();
			logger.log(Level.SEVERE, "Exception Occured while connecting to remote Server.");
		}
		return url;
	}

	/**
	 * On an encoding failure the input comes back unencoded, so callers cannot tell the two cases
	 * apart.
	 */
	public static String encode(final String s) {
		try {
			return URLEncoder.encode(s, DCGeneralUtil.ENCODING);
		} catch (final Exception ex) {
			ex.printStackTrace();
			return s;
		}
	}

	/**
	 * Parses the given stream into a document, or creates a new empty document
	 * when the stream is null.
	 */
	public Document createDocument(final InputStream inputStream) {
		Document doc = null;
		try {
			final DocumentBuilder builder = DMSecurityUtil.getDocumentBuilder();
			if (inputStream == null) {
				doc = builder.newDocument();
			} else {
				doc = builder.parse(inputStream);
			}
		} catch (final Exception ex) {
			// Any builder or parse failure leaves doc null, and that null is what the caller
			// receives.
			ex.printStackTrace();
		}
		return doc;
	}

	/**
	 * Serialises only the root element, indented, into out; the stream is not closed here and
	 * errors are printed, not thrown.
	 */
	public void writeDocToStream(final Document doc, final OutputStream out) {
		try {
			doc.getDoctype();

			final Transformer trans = XMLUtils.getTransformerInstance();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty(OutputKeys.ENCODING, DCGeneralUtil.ENCODING);
			final DOMSource domSource = new DOMSource(doc.getDocumentElement());
			final StreamResult result = new StreamResult(out);
			trans.transform(domSource, result);

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isAPIExplorerEnabled() {
		return SolutionUtil.getInstance().isAPIExplorerEnabled();
	}

}
