/*
 * Narrows a search view's SelectQuery for reports using request parameters before handing it on to
 * the base retriever. fetchAndCacheSelectQuery applies the OU adjustment to queries that have no
 * subquery. setCriteria works out a report constant, gathers filter values through getParamsHash,
 * lets ReportSelectQueryUtil customize the query, then ANDs in OS-type and domain criteria.
 * getParam and getProperties define each filter's request name, key and default value. The static
 * expired field carries the last explicit "expired" value across calls and instances.
 */
package com.adventnet.sym.webclient.reports.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.report.ReportSelectQueryUtil;
import com.adventnet.sym.server.report.ReportsCriteriaUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.webclient.reports.SYMReportUtil;
import com.me.devicemanagement.framework.webclient.search.AdvSearchViewRetriever;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ReportAdvTableRetrieverAction
  extends AdvSearchViewRetriever
{
  private Logger logger = Logger.getLogger(ReportAdvTableRetrieverAction.class.getName());
  /**
   * Shared by every instance. It holds the last "expired" request value seen and is the fallback
   * when a request omits it; before any request supplies one it is "".
   */
  private static String expired = "";
  
  protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)
    throws Exception
  {
    SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
    // Only queries without a subquery get the OU adjustment; the cached query is returned either
    // way.
    if (!selectQuery.containsSubQuery())
    {
      HttpServletRequest request = viewCtx.getRequest();
      request.getParameter("selectedTreeElem");
      request.getAttribute("VIEW_CTX");
      ReportSelectQueryUtil.getInstance().setQueryforOUQuery(selectQuery);
    }
    return selectQuery;
  }
  
  public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
  {
    logger.log(Level.FINEST, " --------------------------------- Comes inside setCriteria method ------------------------------------------------------");
    try
    {
      HttpServletRequest request = viewCtx.getRequest();
      String reportType = request.getParameter("selectedTreeElem");
      // String.valueOf turns a missing scheduleID into the text "null" rather than null.
      String scheduleId = String.valueOf(request.getParameter("scheduleID"));
      Boolean isScheduleReport = Boolean.parseBoolean(request.getParameter("isScheduledReport"));
      String criteriaJSONString = request.getParameter("criteriaJSON");
      String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
      // The saved view state supplies criteriaJSON only when the request has neither criteriaJSON
      // nor isDCViewFilterReset; a reset request without JSON leaves it null.
      criteriaJSONString = criteriaJSONString == null && isDCViewFilterReset == null
        ? (String) viewCtx.getStateParameter("criteriaJSON") : criteriaJSONString;
      logger.log(Level.INFO, "scheduleId : {0}", scheduleId);
      Object viewName = request.getAttribute("VIEW_CTX");
      // The view ID comes from the VIEW_CTX attribute name when set, otherwise from viewCtx's
      // string form. When no ID is found, no filtering happens, but super.setCriteria still runs.
      Integer viewID = SYMReportUtil.getViewID(viewName == null ? viewCtx.toString() : viewName.toString());
      if (viewID != null)
      {
        // selectedTreeElem takes precedence over the view ID. Empty or "null" values skip
        // customization, and a non-numeric value throws NumberFormatException, which is caught
        // below with the query left as built so far.
        reportType = reportType == null ? String.valueOf(viewID) : reportType;
        if (reportType != null && !reportType.equals("") && !reportType.equalsIgnoreCase("null"))
        {
          int reportConst = Integer.parseInt(reportType);
          Hashtable<String, Object> hash = new Hashtable<>();
          hash.putAll(getParamsHash(request));
          logger.log(Level.INFO, "Report constant : {0}", Integer.valueOf(reportConst));
          hash.put("scheduleId", scheduleId);
          hash.put("isScheduleReport", isScheduleReport);
          logger.log(Level.INFO, "Filter Parameters selected : {0}", hash);
          String res_id = request.getParameter("RESOURCE_ID");
          if (res_id != null)
          {
            hash.put("RESOURCE_ID", res_id);
          }
          // The customized query may be a different object; the OS and domain criteria below are
          // applied to whatever this returns.
          selectQuery = ReportSelectQueryUtil.getInstance().customizeOUReportQuery(selectQuery, reportConst, hash, criteriaJSONString);
          String osType = request.getParameter("OS_TYPE");
          if (osType != null && !osType.equals(""))
          {
            Criteria crit = null;
            // "AllOS" adds no criterion. "UnKnown" matches rows whose OS type criterion matches
            // "--" or "-".
            if (!osType.equals("AllOS"))
            {
              if (osType.equals("UnKnown"))
              {
                crit = ReportsCriteriaUtil.getInstance().getOSTypeCriteria("--");
                crit = crit.or(ReportsCriteriaUtil.getInstance().getOSTypeCriteria("-"));
              }
              else if (osType.equals("Other"))
              {
                // Everything that matches none of the known OS families
                crit = ReportsCriteriaUtil.getInstance().getOSTypeCriteria("--").negate();
                crit = crit.and(ReportsCriteriaUtil.getInstance().getOSTypeCriteria("-").negate());
                crit = crit.and(ReportsCriteriaUtil.getInstance().getOSTypeCriteria("Server").negate());
                crit = crit.and(ReportsCriteriaUtil.getInstance().getOSTypeCriteria("2000").negate());
                crit = crit.and(ReportsCriteriaUtil.getInstance().getOSTypeCriteria("XP").negate());
                crit = crit.and(ReportsCriteriaUtil.getInstance().getOSTypeCriteria("Vista").negate());
                crit = crit.and(ReportsCriteriaUtil.getInstance().getOSTypeCriteria("Windows 7").negate());
                crit = crit.and(ReportsCriteriaUtil.getInstance().getOSTypeCriteria("Windows 8").negate());
                crit = crit.and(ReportsCriteriaUtil.getInstance().getOSTypeCriteria("Windows 10").negate());
                crit = crit.and(ReportsCriteriaUtil.getInstance().getOSTypeCriteria("CentOS").negate());
                crit = crit.and(ReportsCriteriaUtil.getInstance().getOSTypeCriteria("Ubuntu").negate());
                crit = crit.and(ReportsCriteriaUtil.getInstance().getOSTypeCriteria("Fedora").negate());
                crit = crit.and(ReportsCriteriaUtil.getInstance().getOSTypeCriteria("Mac OS").negate());
              }
              else
              {
                crit = ReportsCriteriaUtil.getInstance().getOSTypeCriteria(osType);
              }
              // For "2000", rows that also match "Server" are excluded.
              if (osType.equals("2000"))
              {
                Criteria crit1 = ReportsCriteriaUtil.getInstance().getOSTypeCriteria("Server");
                crit = crit.and(crit1.negate());
              }
              // The OS criterion is ANDed onto any criteria already present so earlier filters are
              // kept.
              Criteria criteria = selectQuery.getCriteria();
              logger.log(Level.FINEST, "Criteria got from selectQuery :" + criteria);
              if (criteria != null)
              {
                criteria = criteria.and(crit);
              }
              else
              {
                criteria = crit;
              }
              selectQuery.setCriteria(criteria);
            }
          }
          String domainName = request.getParameter("domainName");
          if (domainName != null && !domainName.equals(""))
          {
            Criteria criteria = selectQuery.getCriteria();
            logger.log(Level.FINEST, "Criteria got from selectQuery :" + criteria);
            if (criteria != null)
            {
              // The domain filter is likewise ANDed onto the existing criteria, or becomes the
              // only criterion.
              Criteria crit = ResourceDataProvider.getDomainCriteria(domainName);
              criteria = criteria.and(crit);
            }
            else
            {
              criteria = ResourceDataProvider.getDomainCriteria(domainName);
            }
            selectQuery.setCriteria(criteria);
          }
        }
        // The SQL is generated only to be logged.
        String sqlQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
        logger.log(Level.FINEST, "##INSIDE setCriteria method.., Unique id :" + viewCtx.getUniqueId() + " \n selectQuery : " + sqlQuery);
      }
    }
    catch (Exception ex)
    {
      logger.log(Level.WARNING, "Exception occured while setting criteria for group report  ", ex);
    }
    // Runs after success, after an exception and when no view ID was found, always with the latest
    // selectQuery.
    super.setCriteria(selectQuery, viewCtx);
  }
  
  public Hashtable getParamsHash(HttpServletRequest request)
  {
    // Starts from a fresh table built by getParam and replaces each entry's Properties with a
    // String value under its hashKey. Because every hashKey equals its table key, the returned
    // table maps each filter name to a value. Example: with no memberCount parameter,
    // "memberCount" becomes "5".
    Hashtable hash = getParam();
    Enumeration e = hash.keys();
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      Properties prop = (Properties)hash.get(key);
      String paramName = request.getParameter((String)prop.get("paramName"));
      String hashKey = (String)prop.get("hashKey");
      String defaultValue = (String)prop.get("defaultValue");
      if (paramName != null)
      {
        hash.put(hashKey, paramName);
        if (hashKey.equalsIgnoreCase("expired")) {
          expired = paramName;
        }
      }
      else
      {
        paramName = defaultValue;
        // For "expired", a missing parameter takes the last value stored in the static field
        // instead of the "true" default.
        if (hashKey.equalsIgnoreCase("expired")) {
          paramName = expired;
        }
        hash.put(hashKey, paramName);
      }
    }
    return hash;
  }
  
  private Hashtable getParam()
  {
    // Each entry maps a filter key to its request parameter name and default value, for example
    // "period" is read from the PERIOD parameter and defaults to "".
    Hashtable hash = new Hashtable();
    hash.put("period", getProperties("period", "PERIOD", ""));
    hash.put("startDate", getProperties("startDate", "startDate", ""));
    hash.put("endDate", getProperties("endDate", "endDate", ""));
    hash.put("osName", getProperties("osName", "OS_NAME", ""));
    hash.put("ouName", getProperties("ouName", "ouName", ""));
    hash.put("memberCount", getProperties("memberCount", "memberCount", "5"));
    hash.put("memberRel", getProperties("memberRel", "memberRel", "1"));
    hash.put("userType", getProperties("userType", "userType", ""));
    hash.put("dialInType", getProperties("dialInType", "dialInType", "set"));
    hash.put("expired", getProperties("expired", "expired", "true"));
    hash.put("servicePack", getProperties("servicePack", "SERVICE_PACK", ""));
    hash.put("inActive", getProperties("inActive", "inActive", ""));
    hash.put("userEnableDisable", getProperties("userEnableDisable", "userEnableDisable", ""));
    hash.put("domainName", getProperties("domainName", "domainName", ""));
    return hash;
  }
  
  private Properties getProperties(String hashKey, String paramName, String defaultValue)
  {
    // Packs one filter's hash key, request parameter name and default value for getParamsHash to
    // read.
    Properties prop = new Properties();
    prop.put("hashKey", hashKey);
    prop.put("paramName", paramName);
    prop.put("defaultValue", defaultValue);
    return prop;
  }
}
