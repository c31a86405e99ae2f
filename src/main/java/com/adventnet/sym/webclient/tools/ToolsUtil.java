/*
 * Static helpers for the tools web client that read and write persistence tables through
 * SyMUtil.getPersistence(): a named counter row in DCSequence, the labels of configurations
 * attached to a collection, and the domain names of filters tied to collections. Both public
 * domain-list methods get their rows from an overloaded private query builder, then collect
 * distinct DOMAIN_NETBIOS_NAME values from the Filter rows in the order the query returns them.
 * Other helpers set a session breadcrumb, serialize a DOM element to text, build a
 * Resource-to-Computer join and store per-user parameters. Data access failures in the query
 * methods are logged and rethrown as SyMException, while the session and user-parameter helpers
 * log and swallow exceptions.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class ToolsUtil {

    static String className = ToolsUtil.class.getName();
    static Logger out = Logger.getLogger(className);
    /**
     * Key of the DCSequence row that holds this counter, matched against SEQUENCE_NAME.
     */
    static final String PM_TOOLS = "Preventive Maintenance Tools";

    /**
     * Returns the stored NEXT_VALUE and writes back that value plus one, so a row holding 7
     * returns 7 and leaves 8. When no row exists it creates one and returns the initial 1.
     */
    public static long getNextSequenceValue() throws SyMException{
        long currentSeq = 1;
        try {
            Criteria criteria = new Criteria(Column.getColumn("DCSequence", "SEQUENCE_NAME"), PM_TOOLS, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("DCSequence", criteria);
            if (!dataObject.isEmpty()) {
                Row dcSeqRow = dataObject.getFirstRow("DCSequence");
                // The column is read as a Long and unboxed, so a null NEXT_VALUE would fail here
                // and surface as SyMException 1002 through the generic catch.
                currentSeq = (Long)dcSeqRow.get("NEXT_VALUE");
                dcSeqRow.set("NEXT_VALUE", new Long(currentSeq + 1));
                dataObject.updateRow(dcSeqRow);
                SyMUtil.getPersistence().update(dataObject);
            } else {
                Row dcSeqRow = new Row("DCSequence");
                dcSeqRow.set("SEQUENCE_NAME", PM_TOOLS);
                // currentSeq is still 1 on this branch, so the new row stores 2 and the next call
                // returns 2.
                dcSeqRow.set("NEXT_VALUE", new Long(currentSeq + 1));
                dataObject.addRow(dcSeqRow);
                SyMUtil.getPersistence().add(dataObject);
            }
        } catch (DataAccessException ex) {
            out.log(Level.WARNING,"DataAccessException while getting the sequence number for ..."+PM_TOOLS,ex);
            // Code 1001 marks persistence failures, and 1002 marks any other exception from the
            // lookup or update.
            throw new SyMException(1001,ex);
        } catch (Exception ex) {
            out.log(Level.WARNING,"Exception while getting the sequence number for ..."+PM_TOOLS,ex);
            throw new SyMException(1002,ex);
        }
        return currentSeq;
    }

    /**
     * Reads APPLICATION_PATH for one SystemToolConfig row; on any exception it logs and returns
     * the initial empty string instead of throwing.
     */
    private static String getApplicationPath(int configID) {
        String application = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("SystemToolConfig", "CONFIG_ID"), new Integer(configID), QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("SystemToolConfig", criteria);
            application = (String) dataObject.getFirstValue("SystemToolConfig", "APPLICATION_PATH");
        } catch (Exception ex) {
            out.log(Level.WARNING,"Caught exception while getting application path for the configID."+configID,ex);
        }
        return application;
    }

    /**
     * Every join is inner, so a collection with no ToolsCollection or configuration rows yields an
     * empty result. The labels are concatenated with a trailing separator, giving "A, B, " for two
     * rows and "" for none.
     */
    public static String getSelectedTools(Long collectionID) throws SyMException {
        String baseTableName = "Collection";
        Table baseTable = Table.getTable(baseTableName);
        SelectQuery query = new SelectQueryImpl(baseTable);
        query.addJoin(new Join("Collection", "ToolsCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigData", "ConfigurationParams", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));

        Criteria crit1 = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
        // Rows whose CONFIG_ID is 128 are left out of the label list.
        Criteria crit2 = new Criteria(Column.getColumn("ConfigurationParams", "CONFIG_ID"), 128, QueryConstants.NOT_EQUAL);
        Criteria criteria = crit1.and(crit2);
        query.setCriteria(criteria);

        String selectedTools = "";
        try {
            DataObject resultDO = SyMUtil.getPersistence().get(query);
            Iterator rows = resultDO.getRows("ConfigurationParams");            
            while(rows.hasNext()){
                Row configParamRow = (Row)rows.next();
                // A null LABEL becomes the text "null" through string concatenation, followed by
                // the separator.
                selectedTools += (String)configParamRow.get("LABEL") + ", ";
            }
        } catch(DataAccessException ex){
            out.log(Level.WARNING,"DataAccessException while getting the selected tools number for collection id : " + collectionID,ex);
            throw new SyMException(1001,ex);
        }
        return selectedTools;
    }
    
    /**
     * Gathers domain names across all collections whose IS_CONFIG_COLLECTION matches the flag and
     * whose state is 0.
     */
    public static ArrayList getAllDomainList(Boolean isConfigCollection) throws SyMException{
        
        out.log(Level.FINEST,"Inside getDomainList method.., isConfigCollection : {0}", isConfigCollection);
        ArrayList domainNameList = new ArrayList();
        
        try {
            DataObject resultDO = getFilterCollectionRelDO(isConfigCollection);
                       
            out.log(Level.FINEST,"Inside getDomainList method.., resultDO : {0}", resultDO);
            // Either a null or an empty result leaves the list empty rather than failing.
            if( resultDO != null && !resultDO.isEmpty()) {
                Iterator rows = resultDO.getRows("Filter");
                while(rows.hasNext()){
                    Row filterRow = (Row)rows.next();
                    String domainName = (String)filterRow.get("DOMAIN_NETBIOS_NAME");
                    // The contains check keeps each name once, in first-seen order, which is
                    // ascending because the query sorts by domain name.
                    if(!domainNameList.contains(domainName)){
                        domainNameList.add(domainName);
                    }
                }
            }
        } catch (DataAccessException ex) {
            out.log(Level.WARNING,"DataAccessException while getting the domain list ",ex);
            throw new SyMException(1001,ex);
        }
        return domainNameList;
    }
    
    /**
     * Same collection loop as the flag-based variant, but limited to filters linked to one
     * collection ID.
     */
    public static ArrayList getDomainList(Long collectionID) throws SyMException {
        out.log(Level.FINEST,"Inside getDomainList method.., collection id : {0}",collectionID);
        
        // Called outside the try because the helper already converts DataAccessException into
        // SyMException itself.
        DataObject resultDO = getFilterCollectionRelDO(collectionID);

        ArrayList domainNameList = new ArrayList();
        try {
            out.log(Level.FINEST,"Inside getDomainList method.., resultDO : {0}", resultDO);
            if( resultDO != null && !resultDO.isEmpty()) {
                Iterator rows = resultDO.getRows("Filter");
                while(rows.hasNext()){
                    Row filterRow = (Row)rows.next();
                    String domainName = (String)filterRow.get("DOMAIN_NETBIOS_NAME");
                    if(!domainNameList.contains(domainName)){
                        domainNameList.add(domainName);
                    }
                }
            }
        } catch (DataAccessException ex) {
            out.log(Level.WARNING,"DataAccessException while getting the domain list for collection id : " + collectionID,ex);
            throw new SyMException(1001,ex);
        }
        return domainNameList;
    }
    
    /**
     * Inner-joins Collection to FilterToCollection and Filter, so collections without filters add
     * no rows; results are sorted ascending by domain name.
     */
    private static DataObject getFilterCollectionRelDO(Boolean isConfigCollection) throws SyMException {

        DataObject resultDO = null;

        String baseTableName = "Collection";
        Table baseTable = Table.getTable(baseTableName);
        SelectQuery query = new SelectQueryImpl(baseTable);
        query.addJoin(new Join(baseTableName, "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("FilterToCollection", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("Filter", "DOMAIN_NETBIOS_NAME"), true));
        Criteria criteria = new Criteria(Column.getColumn(baseTableName, "IS_CONFIG_COLLECTION"), isConfigCollection, QueryConstants.EQUAL);
        // Adds COLLECTION_STATE equal to 0 to the flag match; both conditions must hold.
        criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        
        List list = new ArrayList();
        Column groupByCol = Column.getColumn("Filter", "DOMAIN_NETBIOS_NAME");
        list.add(groupByCol);
        GroupByClause groupBy = new GroupByClause(list);
        // Groups on DOMAIN_NETBIOS_NAME so the database returns one row per domain, while the
        // caller still deduplicates.
        query.setGroupByClause(groupBy);

        try {
            resultDO = SyMUtil.getPersistence().get(query);
        } catch (DataAccessException ex) {
            out.log(Level.WARNING,"DataAccessException while getting the domain list for isConfigCollection : " + isConfigCollection, ex);
            throw new SyMException(1001,ex);
        }
        return resultDO;
    }

    /**
     * Starts from FilterToCollection and applies neither a state check nor grouping, so one domain
     * may appear on several rows and the caller removes repeats.
     */
    private static DataObject getFilterCollectionRelDO(Long collectionID) throws SyMException {

        DataObject resultDO = null;

        String baseTableName = "FilterToCollection";
        Table baseTable = Table.getTable(baseTableName);
        SelectQuery query = new SelectQueryImpl(baseTable);
        query.addJoin(new Join(baseTableName, "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("Filter", "DOMAIN_NETBIOS_NAME"), true));
        Criteria criteria = new Criteria(Column.getColumn(baseTableName, "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
        query.setCriteria(criteria);

        try {
            resultDO = SyMUtil.getPersistence().get(query);
        } catch (DataAccessException ex) {
            out.log(Level.WARNING,"DataAccessException while getting the domain list for collection id : " + collectionID, ex);
            throw new SyMException(1001,ex);
        }
        return resultDO;
    }
    
    /**
     * Stores a two-step breadcrumb, Tools then Remote Control, as a Vector of Properties holding
     * pathName and pathURL in the session attribute "navigationPath". Labels come from I18N
     * message keys. Any exception is logged and the session is left as it was.
     */
    public static void getNavigationForInvPage(HttpServletRequest request){
        String sourceMethod = "RemoteDesktopAction::getUserID";
        String url;
        try{
            Vector navigationPath = new Vector();
            Properties prop;
            prop = new Properties();
            url = "/webclient#/uems/tools";
            prop.setProperty("pathName", I18N.getMsg("dc.common.TOOLS"));
            prop.setProperty("pathURL", url);
            navigationPath.add(prop);
            prop = new Properties();
            url = "/webclient#/uems/tools/remote-control";
            prop.setProperty("pathName", I18N.getMsg("dc.common.REMOTE_CONTROL"));
            prop.setProperty("pathURL", url);
            navigationPath.add(prop);
            out.log(Level.FINEST,"{0} -> navigationPath {1}",new Object[]{sourceMethod, navigationPath.toString()});
            // request.getSession() creates a session when none exists, so the attribute is always
            // set once the labels resolve.
            request.getSession().setAttribute("navigationPath",navigationPath);
            
        }
        catch(Exception ex){
            out.log(Level.WARNING,sourceMethod + " -> Exception while getting logon user id from request ..",ex);
        }
    }
    
    /**
     * Serializes the element with an identity Transformer into a string without an XML
     * declaration. Errors from the factory or the transform propagate to the caller.
     */
    public static String elementToXMLString(Element element) throws Exception{
        StringWriter buffer = new StringWriter();
            TransformerFactory transFactory = TransformerFactory.newInstance();
            // An empty value for these JAXP properties allows no protocols, so the transformer
            // fetches no external DTDs or stylesheets.
            transFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            transFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
            Transformer transformer= transFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(element), new StreamResult(buffer));
            String xmlString = buffer.toString();
        return xmlString;
    }
    
    /**
     * Builds a new inner join from Resource to Computer on RESOURCE_ID on every call, so a query
     * keeps only resources that have a Computer row.
     */
    public static Join getLinuxJoin(){
        return new Join("Resource","Computer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
    }
    
    /**
     * Writes each map entry as a user parameter, storing the value's toString. A null value throws
     * inside the loop and the catch ends it, so entries already written stay updated and the rest
     * are skipped.
     */
    public static void updateUserParam(Long userID, Map<String,Object> paramsMap){
        String sourceMethod = "updateUserParam";
        try {
            for(Map.Entry<String,Object> param:paramsMap.entrySet()){
                SyMUtil.updateUserParameter(userID,param.getKey(),param.getValue().toString());
            }
        }
        catch(Exception ex){
            out.log(Level.WARNING,sourceMethod + " -> Exception while getting logon user id from request ..",ex);
        }
    }
}
