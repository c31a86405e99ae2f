/*
 * Builds one Content-Security-Policy header value from directive properties files listed in an
 * order file, then passes the header name and value to a replacer for each matching XML file in a
 * second folder. main reads the two folders from its arguments. It then loads the order file and
 * each file it names into shared static fields, joins the collected directives into one string,
 * and hands that string to the XML update. The steps must run in this order, because each reads
 * static state the previous one fills. Load and write errors log a warning and exit the JVM with a
 * nonzero status.
 */
package com.lorrabex.csp;

import com.lorrabex.KeyValueReplacer;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CspPolicyGenerator
{
	private static final Logger LOGGER = Logger.getLogger(CspPolicyGenerator.class.getName());
	/**
	 *  Properties to Hold provided Folder order.
	 */
	private static Properties orderProps = new Properties();
	/**
	 * Path Where CSP Order Properties Defined.
	 */
	private static String orderPropFolderPath = null;
	/**
	 * Folder Containing security*.xml Files To Update.
	 */
	private static String securityXxlFolder = null;
	/**
	 * If ReportMode Enabled, Will Add report.uri in CSP
	 */
	private static boolean isReportMode;
	/**
	 * Hold All Different CSP Directives Defined In CSP Props and its Values.
	 */
	private static LinkedHashMap<String, List<String>> directiveMap =new LinkedHashMap<>();

	public static void main( String[] args) {
		// Both arguments are required; with fewer than two, reading args throws before any path is
		// checked.
		orderPropFolderPath = args[0];
		securityXxlFolder = args[1];
		loadCspOrderPros();
		loadProductSpecificProps();
		String generatedCspPolicy = constructCSPPolicy();
		LOGGER.log(Level.INFO, "Generated CSP Policy : {0}", new Object[]{generatedCspPolicy});
		updateSecurityXml(generatedCspPolicy);
	}

	/**
	 * Helper to Read CSP Order Props File.
	 */
	public static void loadCspOrderPros() {
		try {
		  //Verify Given Props Is Exist Or not.
		  if(!new File(orderPropFolderPath).exists()) {
			  LOGGER.log(Level.WARNING, "Give Path Does Not Exist : {0}", new Object[]{ orderPropFolderPath});
			  System.exit(1);
		  }
		  // The order file always has this fixed name, and it sits in the same folder as the
		  // directive files it names.
		  String cspOrderPropsFilePath = orderPropFolderPath + File.separator + "csp-order.properties";
		  File cspOrderProps = new File(cspOrderPropsFilePath);
		  if(!cspOrderProps.exists()){
			  LOGGER.log(Level.WARNING, "csp-order.properties Not Exist In Provided Path : {0}", new Object[]{ cspOrderProps.getCanonicalPath()});
		      System.exit(1);
		  }
		  try (FileReader orderReader = new FileReader(cspOrderPropsFilePath)) {
			  orderProps.load(orderReader);
		  }
		}catch(Exception ex) {
          LOGGER.log(Level.WARNING, "Exception While Loading CSP Order Props: {0}", new Object[]{ ex});
          System.exit(-1);
		}
	}

	/**
	 * Load all Properties Files Provided In CSP Order Properties
	 */
	public static void loadProductSpecificProps() {
    	try {
			// Properties is a Hashtable, so keys come back in hash order, not file order. That
			// iteration order decides which file's values go first into each directive list.
			Set set = orderProps.keySet();
			for (Object key : set) {
				String directiveKey = key.toString().trim();
				String cspOrderPropsValue = orderProps.getProperty(directiveKey);
				File cspPropsFile = null;
				// The assignment inside the condition runs only for a non-empty value. A blank
				// entry or a named file that does not exist is skipped with a warning instead of
				// ending the run.
				if(cspOrderPropsValue == null || cspOrderPropsValue.isEmpty() || !(cspPropsFile = new File(orderPropFolderPath + File.separator + cspOrderPropsValue)).exists()){
					LOGGER.log(Level.WARNING, "File Provided In Order Does Not Exist In Provided Path: {0}", new Object[]{ cspOrderPropsValue});
					continue;
				}
				Properties cspProps = new Properties();
				try (FileReader cspReader = new FileReader(cspPropsFile)) {
					cspProps.load(cspReader);
				}
				for(Object cspPropsDirective : cspProps.keySet()){
                    // The reportMode key is matched ignoring case and is never stored as a
                    // directive. If several files set it, the last file loaded decides the mode.
                    if(cspPropsDirective.toString().trim().equalsIgnoreCase("reportMode")){
                    	isReportMode= Boolean.parseBoolean(cspProps.getProperty(cspPropsDirective.toString()));
                    	continue;
                    }
					// Keys are trimmed, so the same directive in two files shares one list. For
					// example, script.src in two files yields two values, in load order.
					List<String> directiveValues = directiveMap.computeIfAbsent(cspPropsDirective.toString().trim(), k-> new LinkedList<>());
					directiveValues.add(cspProps.getProperty(cspPropsDirective.toString()).trim());
				}
			}
		}catch (Exception ex){
			LOGGER.log(Level.WARNING, "Exception While Loading CSP Order Files : {0}", new Object[]{ ex});
			System.exit(1);
		}
	}
    /**
     * Helper to Construct CSP Policy.
     * @return : Value For Content-Security-Policy/Content-Security-Policy-Report-Only
     */
	public static String constructCSPPolicy(){
	    StringBuffer stringBuffer = new StringBuffer();
		directiveMap.keySet().forEach( directive -> {
			List<String> directiveValues = directiveMap.get(directive);
			if(!directiveValues.isEmpty()) {
                // Only the exact key report.uri is dropped when report mode is off; unlike
                // reportMode, this match is case-sensitive.
                if(!isReportMode && directive.equals("report.uri")){
					return;
				}
				// Dots become hyphens and each value is followed by a space. So script.src with
				// values 'self' and cdn gives "script-src 'self' cdn ;".
				stringBuffer.append(directive.replace(".", "-")).append(" ");
				directiveValues.forEach( directiveValue ->{
					stringBuffer.append(directiveValue).append(" ");
				});
				stringBuffer.append(";");
			}
		});
		return stringBuffer.toString();
	}
	/**
	 * Replace the Content Security Policy Inside Security Xml.
	 * @param cspPolicy : Generated CSP Policy.
	 */
	public static void updateSecurityXml(String cspPolicy) {
		try {
			File securityFolder = new File(securityXxlFolder);
			// listFiles returns null when the folder is missing or is not a directory; in that
			// case no file is updated and nothing is logged.
			File[] securityXmlFiles =securityFolder.listFiles(
				new FileFilter() {
					@Override
					public boolean accept( File pathname){
						String fileName = pathname.getName();
						// The name test is case-sensitive; for example, security-web.xml matches
						// but Security.xml does not.
						if(fileName.startsWith("security") && fileName.endsWith(".xml")) {
							return true;
                        }
						return false;
					}
				});
			if(securityXmlFiles != null && securityXmlFiles.length > 0){
				LOGGER.log(Level.INFO, "Security Xml Files Count : {0}", new Object[]{securityXmlFiles.length});
                // The same placeholder map goes to the replacer for every matched file, so all
                // files get the same header name and policy.
                HashMap<String,String> keyValuePair = new HashMap<>();
                keyValuePair.put("CSP_HEADER", isReportMode ? "Content-Security-Policy-Report-Only" : "Content-Security-Policy");
                keyValuePair.put("CSP_HEADER_VALUE", cspPolicy.replace("$", "\\$"));
				for(File securityXmlFile : securityXmlFiles){
					LOGGER.log(Level.INFO, "Replacing Security Xml File With Policy : {0}", new Object[]{securityXmlFile.getCanonicalPath()});
					KeyValueReplacer.findAndReplaceInFile(securityXmlFile.getCanonicalPath(),keyValuePair);

				}
			}
		}catch (Exception ex){
			LOGGER.log(Level.WARNING, "Exception While Replacing Templates In Provided Output Folder : {0}", new Object[]{ex});
			System.exit(1);
		}
	}
}
