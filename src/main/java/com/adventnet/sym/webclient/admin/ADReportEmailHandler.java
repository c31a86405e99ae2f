/*
 * Builds and mails Active Directory change reports, and sends an alert mail when domains cannot be
 * synchronized. generateXML gathers, for each domain, the change summary, tracking periods,
 * deleted resources and added resources into one DataObject and writes it as XML under the
 * installation directory. generateXMLToHTML then runs an XSL stylesheet over that XML to produce
 * an HTML file, and sendEmail reads that HTML back as the body of a queued mail. The three report
 * methods pass data to each other only through these two files, so they must run in that order.
 * The sync-failure alert takes its addresses from the ReportsToEmailDetails table and builds its
 * HTML body inline.
 */
package com.adventnet.sym.webclient.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.sql.SQLProvider;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.utils.XMLUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Holds no per-instance state; only the sync-failure alert methods need an instance, and the
 * fields are the shared logger and path constants.
 */
public class ADReportEmailHandler
{

    private static Logger logger = Logger.getLogger(ADReportEmailHandler.class.getName());

    /**
     * Appended to SyMUtil.getInstallationDir(). generateXML writes the XML here and
     * generateXMLToHTML reads it, so one change moves the path for both.
     */
    private static final String XML_FILE_NAME = "/webapps/DesktopCentral/reports/ad-reports/EmailReportData.xml";
    /**
     * Output of the XSL step. sendEmail also builds this same path from a literal string, so both
     * must be kept equal.
     */
    private static final String HTML_FILE_NAME = "/webapps/DesktopCentral/reports/ad-reports/EmailReport.html";
    
    /**
     * Priority passed to addToMailQueue for the sync-failure alert; sendEmail passes the literal
     * 0, which is the same value.
     */
    public static final int NORMALPRIORITY = 0;

       /**
        * Takes domain NetBIOS names, each element cast to String. Returns 1 once the XML file is
        * written, or 0 if any step throws. One failing domain aborts the whole run, so no XML is
        * written. An empty list still writes an XML file, built from an empty DataObject.
        */
       public static int generateXML(ArrayList emaildomainlist) {    	
                
    	   	int status=0;    	   		
		    try {				
				int len = emaildomainlist.size();
				// One merged DataObject per domain, at the same index as its name in the input
				// list, combined after the loop.
				DataObject[] resultDO = new WritableDataObject[len];
				logger.log(Level.INFO, "Domain List values "+emaildomainlist);
				for(int numdomain=0;numdomain<len;numdomain++){
					 String domainnameval = (String)emaildomainlist.get(numdomain);		
					//Fetching the tracking start time of the given domain
					SelectQuery query = new SelectQueryImpl(Table.getTable("ADDomainTrackPeriod"));	//No I18N
					//Select from ADDomainTrackPeriod
			        ArrayList colList = new ArrayList();	
			        // This first query only needs the tracking start time, which later serves as
			        // the cut-off for deletions and as an input to the insert SQL.
			        Column c1 = Column.getColumn("ADDomainTrackPeriod", "DOMAIN_NETBIOS_NAME");	//No I18N
			        colList.add(c1);
			        Column c2 = Column.getColumn("ADDomainTrackPeriod", "START_TIME");	//No I18N
			        colList.add(c2);						
					query.addSelectColumns(colList);
					Criteria dncriteria = new Criteria(Column.getColumn("ADDomainTrackPeriod", "DOMAIN_NETBIOS_NAME"),domainnameval,QueryConstants.EQUAL);
					query.setCriteria(dncriteria);				
					DataObject trackPeriodDO = SyMUtil.getPersistence().get(query);//ADDomainTrackPeriod			
					// Fallback start time used when the domain has no tracking row. It then
					// becomes both the deletion lower bound and the %CREATION_TIME% value below.
					Long strtime = new Long(1111111L);
					if(!trackPeriodDO.isEmpty())
					{
						// Only the first matching row is used, so a domain with several tracking
						// rows takes whichever row getFirstRow returns.
						Row trackperiodrow = trackPeriodDO.getFirstRow("ADDomainTrackPeriod");	//No I18N
						strtime = (Long)trackperiodrow.get("START_TIME");	//No I18N
						logger.log(Level.INFO,"Start Time is..{0}",new Object[]{strtime});
					}
									
					//Select Query to fetch the Domain Info
					SelectQuery domainquery = new SelectQueryImpl(Table.getTable("ADDomainToSync"));	//No I18N	
					// Second query. Every join is a LEFT JOIN starting from ADDomainToSync, so the
					// domain's own row comes back even when it has no summary, managed-domain or
					// tracking rows.
					ArrayList colList1 = new ArrayList();	
			        Column cc1 = Column.getColumn("ADDomainToSync", "RESOURCE_ID");	//No I18N
			        colList1.add(cc1);
			        Column cc2 = Column.getColumn("ADDomainToSync", "DOMAIN_NETBIOS_NAME");	//No I18N
			        colList1.add(cc2);
			        Column cc3 = Column.getColumn("ManagedDomain", "RESOURCE_ID");	//No I18N
			        colList1.add(cc3);	
			        // ADChangeSummary table columns.
			        Column c11 = Column.getColumn("ADChangeSummary", "TOTAL_COUNT");	//No I18N
			        colList1.add(c11);
			        Column c21 = Column.getColumn("ADChangeSummary", "ADDED_COUNT");	//No I18N
			        colList1.add(c21);
			        Column c31 = Column.getColumn("ADChangeSummary", "MODIFIED_COUNT");	//No I18N
			        colList1.add(c31);
			        Column c41 = Column.getColumn("ADChangeSummary", "DELETED_COUNT");	//No I18N
			        colList1.add(c41);
			        
			        Column c411 = Column.getColumn("ADChangeSummary", "DOMAIN_NETBIOS_NAME");	//No I18N
			        colList1.add(c411);
			        
			        Column c422 = Column.getColumn("ADChangeSummary", "RESOURCE_TYPE");	//No I18N
			        colList1.add(c422);
			        
			        Column cc12 = Column.getColumn("ResourceType", "RESOURCE_TYPE_ID");	//No I18N
			        colList1.add(cc12);
			        
			        Column cc13 = Column.getColumn("ResourceType", "DISPLAY_LABEL");	//No I18N
			        colList1.add(cc13);
			        
			        //Columns from ADDomainTrackPeriod
			        
			        Column cc14 = Column.getColumn("ADDomainTrackPeriod", "DOMAIN_NETBIOS_NAME");	//No I18N
			        colList1.add(cc14);
			        
			        Column cc15 = Column.getColumn("ADDomainTrackPeriod", "START_TIME");	//No I18N
			        colList1.add(cc15);
			        
			        Column cc16 = Column.getColumn("ADDomainTrackPeriod", "END_TIME");	//No I18N
			        colList1.add(cc16);
			        
			        Column cc17 = Column.getColumn("ADDomainTrackPeriod", "LAST_SYNC_INVOKED_AT");	//No I18N
			        colList1.add(cc17);
			        
			        Column cc18 = Column.getColumn("ADDomainTrackPeriod", "LAST_SYNC_STATUS");	//No I18N
			        colList1.add(cc18);
			        
			        //Columns from ADDomainTrackPeriodDate
			        
			        Column cc22 = Column.getColumn("ADDomainTrackPeriodDate", "DOMAIN_NETBIOS_NAME");	//No I18N
			        colList1.add(cc22);
			        
			        Column cc23 = Column.getColumn("ADDomainTrackPeriodDate", "START_TIME");	//No I18N
			        colList1.add(cc23);
			        
			        Column cc24 = Column.getColumn("ADDomainTrackPeriodDate", "END_TIME");	//No I18N
			        colList1.add(cc24);
			        // ManagedDomain is matched on RESOURCE_ID; every other join in this query
			        // matches on DOMAIN_NETBIOS_NAME.
			        Join join88 = new Join("ADDomainToSync", "ManagedDomain", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"},Join.LEFT_JOIN);	//No I18N				
					domainquery.addJoin(join88);
					Join join89 = new Join("ADDomainToSync", "ADChangeSummary", new String[] {"DOMAIN_NETBIOS_NAME"}, new String[] {"DOMAIN_NETBIOS_NAME"},Join.LEFT_JOIN);	//No I18N				
					domainquery.addJoin(join89);
					//Join from the ADChangeSummary table to ResourceType table
					Join resourcejoin = new Join("ADChangeSummary", "ResourceType", new String[] {"RES_TYPE"}, new String[] {"RESOURCE_TYPE_ID"},Join.LEFT_JOIN);	//No I18N				
					// ADChangeSummary reaches ResourceType through its RES_TYPE column, which puts
					// each set of change counts next to the resource type's DISPLAY_LABEL.
					domainquery.addJoin(resourcejoin);
					//fetch the values for the tables ADDomainTrackPeriod and ADDomainTrackPeriodDate
					Join statusinfo = new Join("ADDomainToSync", "ADDomainTrackPeriod", new String[] {"DOMAIN_NETBIOS_NAME"}, new String[] {"DOMAIN_NETBIOS_NAME"},Join.LEFT_JOIN);	//No I18N				
					domainquery.addJoin(statusinfo);
					Join trackdate = new Join("ADDomainToSync", "ADDomainTrackPeriodDate", new String[] {"DOMAIN_NETBIOS_NAME"}, new String[] {"DOMAIN_NETBIOS_NAME"},Join.LEFT_JOIN);	//No I18N				
					domainquery.addJoin(trackdate);
					
					Criteria domaincri = new Criteria(Column.getColumn("ADDomainToSync", "DOMAIN_NETBIOS_NAME"),domainnameval,QueryConstants.EQUAL);	//No I18N
				    domainquery.addSelectColumns(colList1);
					domainquery.setCriteria(domaincri);
					
					// The result holds rows of every joined table, which is why getRows can pull
					// ADDomainTrackPeriod rows out of it below.
					DataObject adSummaryDO = SyMUtil.getPersistence().get(domainquery);
					// Working strings shared with the deletion loop further down; each row
					// overwrites them before they are used.
					String domainname = ""; //No I18N
					String cretime = ""; //No I18N
					String modtime = ""; //No I18N
					String resname = ""; //No I18N
				
				//Adding new row from the table ADDomainTrackPeriodDate
				
				if(!adSummaryDO.isEmpty()){				
					// Each tracking-period row gets a matching ADDomainTrackPeriodDate row that
					// carries the same times as strings from Utils.getEventTime, so the XML has
					// readable dates beside the raw Long values.
					Iterator it1 = adSummaryDO.getRows("ADDomainTrackPeriod");	//No I18N
					String sttime ="";
					String endtime="";
					while(it1.hasNext()){
						Row row = (Row)it1.next();
						if (row != null) {		
							domainname = (String)row.get("DOMAIN_NETBIOS_NAME");	//No I18N
							sttime = Utils.getEventTime((Long)row.get("START_TIME"));	//No I18N					
							endtime = Utils.getEventTime((Long)row.get("END_TIME"));	//No I18N
							
							Row r = new Row("ADDomainTrackPeriodDate");	//No I18N
							r.set("DOMAIN_NETBIOS_NAME",domainname);	//No I18N
							r.set("START_TIME", sttime);	//No I18N
							r.set("END_TIME",endtime);	//No I18N					
							// The row goes only into this in-memory DataObject; nothing calls
							// update on adSummaryDO, so the database keeps its
							// ADDomainTrackPeriodDate contents.
							adSummaryDO.addRow(r);
						}
					}
				}
				logger.log(Level.INFO,"First DO completed ");
				
				// Third query: resources of this domain whose deletion was found after strtime.
				SelectQuery deletionquery = new SelectQueryImpl(Table.getTable("ADDomainToSync"));	//No I18N
					
				ArrayList dellist = new ArrayList();
				Column dcc1 = Column.getColumn("ADDomainToSync", "RESOURCE_ID");	//No I18N
				dellist.add(dcc1);
				
				Column dcc2 = Column.getColumn("ADDomainToSync", "DOMAIN_NETBIOS_NAME");	//No I18N
				dellist.add(dcc2);
				
				Column cc5 = Column.getColumn("ADResourceDeleted", "DOMAIN_NETBIOS_NAME");	//No I18N
				dellist.add(cc5);
				
				Column cc5a = Column.getColumn("ADResourceDeleted", "GUID");	//No I18N
				dellist.add(cc5a);
				
				Column cc6 = Column.getColumn("ADResourceDeleted", "RESOURCE_TYPE");	//No I18N
					    dellist.add(cc6);
				
				Column cc7 = Column.getColumn("ADResourceDeleted", "NAME");	//No I18N
				dellist.add(cc7);
				
				Column cc8 = Column.getColumn("ADResourceDeleted", "DN");	//No I18N
				dellist.add(cc8);
				
				Column cc9 = Column.getColumn("ADResourceDeleted", "CREATION_TIME");	//No I18N
				dellist.add(cc9);
				
				Column cc11 = Column.getColumn("ADResourceDeleted", "MODIFIED_TIME");	//No I18N
				dellist.add(cc11);
				
				Column cc19 = Column.getColumn("ADResourceDeletedDate", "DOMAIN_NETBIOS_NAME");	//No I18N
				dellist.add(cc19);
				
				Column cc20 = Column.getColumn("ADResourceDeletedDate", "CREATION_TIME_IN_STR");	//No I18N
				dellist.add(cc20);
				
				Column cc21 = Column.getColumn("ADResourceDeletedDate", "MODIFIED_TIME_IN_STR");	//No I18N
				dellist.add(cc21);
				
				// GREATER_THAN is strict. With a start time of 5000, a deletion found at 5000 is
				// left out and one found at 5001 is kept.
				Criteria deletioncriteria = new Criteria(Column.getColumn("ADResourceDeleted", "DELETION_FOUND_AT"),strtime,QueryConstants.GREATER_THAN);	//No I18N
				Criteria domaincriteria = new Criteria(Column.getColumn("ADResourceDeleted", "DOMAIN_NETBIOS_NAME"),domainnameval,QueryConstants.EQUAL);	//No I18N
				Criteria delcre = deletioncriteria.and(domaincriteria);
				
				// Starting from ADDomainToSync again ties the ADResourceDeletedDate rows to the
				// same domain name.
				Join deletedjoin = new Join("ADDomainToSync", "ADResourceDeleted", new String[] {"DOMAIN_NETBIOS_NAME"}, new String[] {"DOMAIN_NETBIOS_NAME"},Join.LEFT_JOIN);	//No I18N				
				deletionquery.addJoin(deletedjoin);
				Join deleteddate = new Join("ADDomainToSync", "ADResourceDeletedDate", new String[] {"DOMAIN_NETBIOS_NAME"}, new String[] {"DOMAIN_NETBIOS_NAME"},Join.LEFT_JOIN);	//No I18N				
				deletionquery.addJoin(deleteddate);
				
				deletionquery.addSelectColumns(dellist);
				deletionquery.setCriteria(delcre);
									
				DataObject deletionDO = SyMUtil.getPersistence().get(deletionquery);
					
				
				if(!deletionDO.isEmpty())
				{
					// Each deleted resource gets an ADResourceDeletedDate companion row keyed by
					// domain and GUID, holding string creation and modification times. Like the
					// tracking-date rows, these stay in memory only.
					Iterator delit = deletionDO.getRows("ADResourceDeleted");	//No I18N
												
				    while(delit.hasNext())
					{
				    	Row row = (Row)delit.next();	
				    	if (row != null) {
						domainname = (String)row.get("DOMAIN_NETBIOS_NAME");	//No I18N
						resname=(String)row.get("NAME");	//No I18N
						Integer restype=(Integer)row.get("RESOURCE_TYPE");	//No I18N
						cretime = Utils.getEventTime((Long)row.get("CREATION_TIME")) ;	//No I18N
						modtime = Utils.getEventTime((Long)row.get("MODIFIED_TIME"));	//No I18N
						String guid = (String)row.get("GUID");	//No I18N
						Row r = new Row("ADResourceDeletedDate");	//No I18N
						r.set("DOMAIN_NETBIOS_NAME",domainname);	//No I18N
						r.set("GUID", guid);	//No I18N
						r.set("CREATION_TIME_IN_STR",cretime);	//No I18N
						r.set("MODIFIED_TIME_IN_STR",modtime);	//No I18N						
						deletionDO.addRow(r);
					}
				    }
				}//end of if
				
				// The null criteria empties ADResourceAdded for all domains, not just this one.
				// The update commits that deletion before the insert SQL refills the table.
				DataObject do_del = SyMUtil.getPersistence().get("ADResourceAdded", (Criteria) null);	//No I18N
				do_del.deleteRows("ADResourceAdded", (Criteria) null);	//No I18N
				SyMUtil.getPersistence().update(do_del);
				
				RelationalAPI relapiadd = RelationalAPI.getInstance();
				Properties variableProps = new Properties();
				variableProps.setProperty("%DOMAIN_NAME%",domainnameval.toUpperCase());	//No I18N
				variableProps.setProperty("%CREATION_TIME%",strtime.toString());	//No I18N
				// The insert statement is fetched by its numeric id, with %DOMAIN_NAME% and
				// %CREATION_TIME% taken from the properties. For example, domain corp with start
				// time 5000 gives CORP and 5000.
				String insertSQL = SQLProvider.getInstance().getSQLString(1006,variableProps); 	    		            
	    		relapiadd.execute(insertSQL);	    		
				
				// Fourth query reads back this domain's ADResourceAdded rows. Since the table was
				// just emptied, these are only rows written by the insert above.
				SelectQuery ADResAdded_Query = new SelectQueryImpl(Table.getTable("ADDomainToSync"));	//No I18N
				
				ArrayList modifylist = new ArrayList();
				Column mcc1 = Column.getColumn("ADDomainToSync", "RESOURCE_ID");	//No I18N
				modifylist.add(mcc1);
				
				Column mcc2 = Column.getColumn("ADDomainToSync", "DOMAIN_NETBIOS_NAME");	//No I18N
				modifylist.add(mcc2);
				
				Column mcc3 = Column.getColumn("ADResourceAdded", "DOMAIN_NETBIOS_NAME");	//No I18N
				modifylist.add(mcc3);
				
				Column mcc11 = Column.getColumn("ADResourceAdded", "GUID");	//No I18N
				modifylist.add(mcc11);
				
				Column mcc4 = Column.getColumn("ADResourceAdded", "RESOURCE_TYPE");	//No I18N
				modifylist.add(mcc4);
				
				Column mcc5 = Column.getColumn("ADResourceAdded", "NAME");	//No I18N
				modifylist.add(mcc5);
				
				Column mcc6 = Column.getColumn("ADResourceAdded", "DN");	//No I18N
				modifylist.add(mcc6);
				
				Column mcc7 = Column.getColumn("ADResourceAdded", "CREATION_TIME_IN_STR");	//No I18N
				modifylist.add(mcc7);
				
				Column mcc8 = Column.getColumn("ADResourceAdded", "MODIFIED_TIME_IN_STR");	//No I18N
				modifylist.add(mcc8);
				
				Column mcc9 = Column.getColumn("ADResourceAdded", "CREATION_TIME");	//No I18N
				modifylist.add(mcc9);
				
				Column mcc10 = Column.getColumn("ADResourceAdded", "MODIFIED_TIME");	//No I18N
				modifylist.add(mcc10);
				
				Criteria modcriteria = new Criteria(Column.getColumn("ADDomainToSync", "DOMAIN_NETBIOS_NAME"),domainnameval,QueryConstants.EQUAL);	//No I18N
				Join modijoin = new Join("ADDomainToSync", "ADResourceAdded", new String[] {"DOMAIN_NETBIOS_NAME"}, new String[] {"DOMAIN_NETBIOS_NAME"},Join.LEFT_JOIN);	//No I18N				
				ADResAdded_Query.addJoin(modijoin);
				ADResAdded_Query.addSelectColumns(modifylist);
				ADResAdded_Query.setCriteria(modcriteria);
					
				DataObject do_modify = SyMUtil.getPersistence().get(ADResAdded_Query);
								
				if(!do_modify.isEmpty())
				{
					Iterator newit = do_modify.getRows("ADResourceAdded");	//No I18N
					String cre_time="";
					String mod_time="";
																
				    while(newit.hasNext())
					{
				    	Row row = (Row)newit.next();	
				    	if (row != null) {
				    		
						// Unlike the deleted and tracking rows, these formatted times go into
						// existing columns of the fetched rows and are persisted by the update
						// after the loop.
						cre_time = Utils.getEventTime((Long)row.get("CREATION_TIME")) ;	//No I18N
						mod_time = Utils.getEventTime((Long)row.get("MODIFIED_TIME"));	//No I18N
						row.set("CREATION_TIME_IN_STR",cre_time);	//No I18N
						row.set("MODIFIED_TIME_IN_STR",mod_time);	//No I18N
						do_modify.updateRow(row);
						logger.log(Level.INFO,"CREATION_TIME_IN_STR..{0}",new Object[]{cre_time});
						}
				    }
				    SyMUtil.getPersistence().update(do_modify);
				}
				
				
				// Gathers this domain's summary, deletion and addition rows. ADResourceAdded is
				// emptied on each pass, so rows for earlier domains survive only in this array.
				resultDO[numdomain] = SyMUtil.getPersistence().constructDataObject();
				resultDO[numdomain].merge(adSummaryDO);
				resultDO[numdomain].merge(deletionDO);
				resultDO[numdomain].merge(do_modify);		
				
				}
					
				// Merges every domain's result into one DataObject, in the order of the input
				// list.
				DataObject resDO = SyMUtil.getPersistence().constructDataObject();
				for(int k=0;k<len;k++){		
					resDO.merge(resultDO[k]);
				}				
				//Creating XML 		
				
				String server_home = SyMUtil.getInstallationDir();
				String emailReportXMLFile = server_home+ XML_FILE_NAME;
				// Writes to the fixed path that generateXMLToHTML later reads.
				Do2XmlConverter.transform(resDO, emailReportXMLFile, true);	
	    		// Reached only after the XML write returns; any earlier exception leaves status at
	    		// 0.
	    		status = 1;
		}catch(Exception eeee){
			// Exceptions from every domain and from the XML write end up here; the caller sees
			// only the returned 0.
			logger.log(Level.WARNING,"Acutal Error is..",eeee);
		}    	
    		return status;
    	}
       
       /**
        * Must run after generateXML has written the XML file. Failures are only logged and nothing
        * is returned, so the caller cannot tell whether the HTML was produced.
        */
       public static void generateXMLToHTML() {
   		try {
   			// Creating the HTML
   			String server_home = SyMUtil.getInstallationDir();
   			String emailReportXMLFile = server_home + XML_FILE_NAME;
   			String emailReportHTMLFile = server_home + HTML_FILE_NAME;
   			String emailReportXSLFile = server_home+ "/conf/DesktopCentral/reports/adreports-summary.xsl";
                        // The stylesheet path is then switched to a file with this temp name in
                        // the framework xsl directory; the transform reads that file, not the
                        // stylesheet named just above.
                        SyMUtil.createI18NxslFile(emailReportXSLFile,"adreports-summary-temp.xsl");
   			emailReportXSLFile = server_home+ "/conf/DeviceManagementFramework/xsl/adreports-summary-temp.xsl";
   			// The stylesheet is read through the file access API, while StreamSource opens the XML
   			// source directly from its path.
   			InputStream xslfileObj = ApiFactory.getFileAccessAPI()
   					.readFile(emailReportXSLFile);
   			Transformer transformer = XMLUtils
   					.getTransformerInstance(xslfileObj);
   			// Performing the XSL Transformation
   			try (FileOutputStream htmlOut = new FileOutputStream(emailReportHTMLFile)) {
   				// try-with-resources closes the HTML output stream even when transform throws.
   				transformer
   						.transform(new StreamSource(emailReportXMLFile),
   								new StreamResult(htmlOut));
   			}
                        // delete the temp.xsl file 
                        File xslfile = new File(emailReportXSLFile);
                        // Reached only after the transform has succeeded.
                        xslfile.delete();
   		} catch (Exception e1) {
   			// Errors from any step, including the stylesheet creation and the read, are logged
   			// here only.
   			logger.log(Level.WARNING,"Error in generateXMLToHTML..",e1);
   		}

   	}
       
       /**
        * Reads the sender and recipients from ReportsToEmailDetails and hands them, with the
        * domain names, to sendMail. Mail is queued only when a first row is found; exceptions are
        * logged at INFO.
        */
       public void sendEmailNotificationForDomainControllerNotReachable(ArrayList<String> domainNames) {
   		try {
   			SelectQuery emailquery = new SelectQueryImpl(
   					Table.getTable("ReportsToEmailDetails"));	//No I18N
   			Column col1 = Column.getColumn("ReportsToEmailDetails", "TOADDRESSES");	//No I18N
   			Column col2 = Column.getColumn("ReportsToEmailDetails", "SUBJECT");	//No I18N
   			Column col3 = Column.getColumn("ReportsToEmailDetails", "DESCDETAIL");	//No I18N
   			Column col4 = Column.getColumn("ReportsToEmailDetails", "FROMADDRESS");	//No I18N
   			
   			ArrayList emailcolList = new ArrayList();
   			emailcolList.add(col1);
   			emailcolList.add(col2);
   			emailcolList.add(col3);
   			emailcolList.add(col4);
   			emailquery.addSelectColumns(emailcolList);
   			String fromAddr = ""; // No I18N
   			String toEmailIDs = ""; // No I18N
   			String subject = ""; // No I18N
   			DataObject dataObject = DataAccess.get(emailquery);
   			if (dataObject != null) {
					Row row = dataObject.getFirstRow("ReportsToEmailDetails");	// No I18N
					if (row != null) {
						fromAddr = (String) row.get("FROMADDRESS");	// No I18N
						toEmailIDs = (String) row.get("TOADDRESSES");	// No I18N
						// sendMail catches its own exceptions, so a failure there is logged at
						// SEVERE inside sendMail, not here.
						sendMail(fromAddr, toEmailIDs, domainNames);
					}
   			}

   		} catch (Exception e) {
   			logger.log(Level.INFO,
   					"Exception while sending mail for domain controller not reachable..", e);
   		}

   	}
       
       /**
        * Builds an HTML notice listing each given domain and queues it at NORMALPRIORITY. The
        * subject is fixed, there is no CC, and the sender display name comes from mail.fromName in
        * the mail server properties.
        */
       private void sendMail(String fromAddr, String toEmailIDS,
   			ArrayList<String> domainNames) {
   		try {
   			// The server URL is used twice: in the password-change link and in the footer link.
   			String baseURLStr = ApiFactoryProvider.getUtilAccessAPI()
   					.getServerURL();
   			Properties emailServerProp = ApiFactoryProvider.getMailSettingAPI()
   					.getMailServerDetailsProps();
   			MailDetails maildetails = new MailDetails(fromAddr, toEmailIDS);
   			maildetails.senderDisplayName = emailServerProp
   					.getProperty("mail.fromName");

   			String mailContent = "<p style=\"font-size: 12px;\">Dear Admin!<br/>&nbsp;&nbsp;&nbsp;Endpoint Central is unable to synchronize the data from the Active Directory, since the domain credential is invalid. This is will impact the following:</p>"
   					+ "<li style=\"font-size: 12px;\">Fetching details of computers which are added/removed from Active Directory</li>"
   					+ "<li style=\"font-size: 12px;\">Generating Active Directory based Reports</li>"
   					+ "<li style=\"font-size: 12px;\">Selecting a domain, to deploy a configuration</li>"
   					+ "<br/><p style=\"font-size: 12px;\">Ensure that the credential"
   					+ " for the following domain(s) are updated." + "<br/>"
   					+ "Domain(s) Name :" + "<br/>" + "</p>\n";
   			String domainList = "";
   			// Each domain becomes one bold list item; for example, CORP and LAB give two items. An
   			// empty list sends the notice with no domain entries.
   			for (String domain : domainNames) {
					domainList += "<li style=\"font-size: 12px;\"><b>" + domain
   							+ "</b></li>";
   			}
   			String changePasswordLink = "<p style=\"font-size: 12px;\">[<a href='"
   					+ baseURLStr
   					+ "/webclient#/uems/agent/som/computers?isAddComputers=true'>Click Here</a>] to change password(s)</p> ";
   			String note = "<p style=\"font-size: 12px;\"><b>Note : </b>"
   					+ "Enable \"Sync Only Modified\" option, on Endpoint Central console, to synchronize the updated domain details.</p>";

   			// Body order: notice text, domain items, password-change link, note, then the footer
   			// that links to the server URL.
   			maildetails.bodyContent = mailContent + domainList
   					+ changePasswordLink
   					+ note
   					+ "<br/><p style=\"margin-top: -1%;font: 11px Lato;color: #8a6e6e;\">This is an "
   					+ "auto-generated mail <a href='"
   					+ baseURLStr
   					+ "'> Endpoint Central </a>.</p></br>";
   			// Explicit null means no CC recipients.
   			maildetails.ccAddress = null;
   			maildetails.subject = "ManageEngine Endpoint Central - Unable to sync with Active Directory!";
   			// Only exceptions thrown by this call itself reach the catch below.
   			ApiFactoryProvider.getMailSettingAPI().addToMailQueue(maildetails,
   					NORMALPRIORITY);
   		} catch (Exception e) {
   			logger.log(
   					Level.SEVERE,
   					"Exception ocuured while sending mail for AD sync failure..",
   					e);
   		}
   	}
       
        /**
         * Reads the HTML made by generateXMLToHTML and queues it as a mail, using the recipients,
         * subject and sender stored in ReportsToEmailDetails. conn and ds are reused: the first
         * query's pair is closed in its own finally before the second pair opens, and the outer
         * finally closes the second pair.
         */
        public static void sendEmail() {
        Connection conn = null;
        DataSet ds = null;
    		try{
            	String server_home = SyMUtil.getInstallationDir();
    	    	String emailReportHTMLFile = server_home+ HTML_FILE_NAME;
    	    	RelationalAPI relapi = RelationalAPI.getInstance();    	    	
    	    	String baseURLStr = ApiFactoryProvider.getUtilAccessAPI().getServerURL();
    	    	// Filled with the title and view id of each report picked for email. The inner
    	    	// join keeps only reports that have a ViewParams row.
    	    	List viewtitle = new ArrayList();
    	    	List viewid = new ArrayList();
    	    	try
    	    	{
    	    		SelectQuery query = new SelectQueryImpl(Table.getTable("ReportsToEmail"));	//No I18N
                    Column c1 = Column.getColumn("ViewParams", "TITLE");	//No I18N						
                    Column c3 = Column.getColumn("ReportsToEmail", "VIEW_ID");	//No I18N
                    ArrayList colList = new ArrayList();
                    colList.add(c1);                    
                    colList.add(c3);
                    query.addSelectColumns(colList);
                    Join join = new Join("ReportsToEmail", "ViewParams", new String[] {"VIEW_ID"}, new String[] {"VIEW_ID"},Join.INNER_JOIN); //No I18N
                    query.addJoin(join);
                    
                    // A raw RelationalAPI connection that must be closed by hand; the finally
                    // below closes it together with the DataSet.
                    conn = relapi.getConnection();
                    ds = relapi.executeQuery(query,conn);
                    String repname_catname ="";
        	    	
                    while(ds.next()){
                        
                        String title = (String)ds.getValue("TITLE");
                        Integer viid = (Integer)ds.getValue("VIEW_ID");
                        viewid.add(viid);
                        viewtitle.add(title);	                    
                    }  
    	    	}
    	    	catch(Exception eee){
    	    		// An error in this first query is only logged, and the method carries on to
    	    		// send the mail.
    	    		logger.log(Level.WARNING,"Error in sendMail function ",eee);
    	    	}
    	    	finally {        			
                    try {
                        if (ds != null) {
                            ds.close(); //To close ds connection
                        }
                        if (conn != null) {
                            conn.close(); //To close the conn
                        }
                    }catch (Exception e) {
                        logger.log(Level.WARNING, "Could not close the connection!!", e); //No I18N
                    }
                }    	    	
    	    	
            	
            	//Getting the values from the DB for the fields
            	SelectQuery emailquery = new SelectQueryImpl(Table.getTable("ReportsToEmailDetails"));	//No I18N
            	
            	// Same four columns as in sendEmailNotificationForDomainControllerNotReachable,
            	// but read here through RelationalAPI instead of DataAccess.
            	Column col1 = Column.getColumn("ReportsToEmailDetails", "TOADDRESSES");	//No I18N
            	Column col2 = Column.getColumn("ReportsToEmailDetails", "SUBJECT");	//No I18N
    			Column col3 = Column.getColumn("ReportsToEmailDetails", "DESCDETAIL");	//No I18N
    			Column col4 = Column.getColumn("ReportsToEmailDetails", "FROMADDRESS");	//No I18N
    			
    			ArrayList emailcolList = new ArrayList();
    			emailcolList.add(col1);
    			emailcolList.add(col2);
    			emailcolList.add(col3);
    			emailcolList.add(col4);
    			emailquery.addSelectColumns(emailcolList);
    			
    			// A new connection for the details query; the outer finally closes it.
    			conn = relapi.getConnection();
                ds = relapi.executeQuery(emailquery,conn);
                String fromadd = "";
                String toemailidlist = "";
    			String subject = "";
    			String desc = "";
                // If several detail rows exist, the last one read wins. With none, the addresses
                // and subject stay empty strings.
                while(ds.next()){
    	    		toemailidlist = (String)ds.getValue("TOADDRESSES");
    	    		subject = (String)ds.getValue("SUBJECT");
    	    		desc = (String)ds.getValue("DESCDETAIL");	//No I18N
    	    		fromadd = (String)ds.getValue("FROMADDRESS");	//No I18N    	    		
    	    	}
    			
                String bodyContent = "";
                // The same path as HTML_FILE_NAME under the installation directory, written out as
                // a literal.
                emailReportHTMLFile = server_home+ "/webapps/DesktopCentral/reports/ad-reports/EmailReport.html";
                File file = new File(emailReportHTMLFile);
                FileInputStream fis = null;
                BufferedInputStream bis = null;
                DataInputStream dis = null;
                try{
	           	   fis = new FileInputStream(file);
	           	   
	           	   //Using a Buffered InputStream
	           	   bis = new BufferedInputStream(fis);
	           	   dis = new DataInputStream(bis);
	           	   
	           	   while (dis.available() != 0) {
	           		   // readLine drops line terminators, so lines are joined with no separator.
	           		   // For example, lines "<p>a" and "b</p>" become "<p>ab</p>".
	           		   bodyContent = bodyContent + dis.readLine();
	           	   }
	           	   
	           	}catch(FileNotFoundException e) {
	           	   e.printStackTrace();
	           	   // A missing HTML file leaves an empty body, and the mail is still queued with
	           	   // just the footer.
	           	   bodyContent="";
	           	}catch(IOException e) {
	           	   e.printStackTrace();
	           	}finally{
	           	   // Each stream that was opened is closed here, whether the read succeeded or
	           	   // failed.
	           	   if (fis != null) {
	           		   fis.close();
	           	   }
	           	   if (bis != null) {
	           		   bis.close();
	           	   }
	           	   if (dis != null) {
	           		   dis.close();
	           	   }
	           	}
                
                MailDetails maildetails = new MailDetails(fromadd, toemailidlist);
                // The display name here comes from getMailSenderDetails, whereas sendMail reads it
                // from getMailServerDetailsProps.
                maildetails.senderDisplayName = (String) ApiFactoryProvider
                        .getMailSettingAPI().getMailSenderDetails()
                        .get("mail.fromName");
                // The footer linking to the server URL is appended after the report HTML.
                maildetails.bodyContent = bodyContent
                        + "\n<br/>This is an auto-generated mail <a href='"
                        + baseURLStr + "'> Endpoint Central </a>.</br>";
                

                
                maildetails.ccAddress = null;
                maildetails.subject = subject;
                // Priority 0, the same value as NORMALPRIORITY.
                ApiFactoryProvider.getMailSettingAPI().addToMailQueue(maildetails,0);
            	
    		}catch(Exception mex){
    			// Any exception from the details query onward is logged here; the caller is not
    			// told.
    			logger.log(Level.WARNING,"Error when creating html file by using XML and XSL " ,mex);    			
    		}
    		finally {			
                // Closes the DataSet before its connection; errors while closing are only logged.
                try {
                    if (ds != null) {
                        ds.close(); //To close ds connection
                    }
                    if (conn != null) {
                        conn.close(); //To close the conn
                    }
                }catch (Exception e) {
                    logger.log(Level.WARNING, "Could not close the connection!!", e); //No I18N
                }
            }
    	}
       
}
