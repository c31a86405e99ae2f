/*
 * Serves the dashboard REST endpoints: fetching one card, listing a dashboard's cards, saving card
 * order, setting a user's default dashboard, and fetching one graph's chart data. Each handler
 * reads path, query and request-context values, resolves the dashboard or card ID through the
 * dashboard API from DCApiFactoryProvider, and hands bean building to DashCardService or
 * DashCardListService. A DashboardHandler looked up by dashboard name may then customize each
 * bean. When the customer's PATCH_APPROVAL setting is off, the two patch dashboards get their
 * cards adjusted. A DCAPIException passes through unchanged; any other exception is logged and
 * wrapped as an internal-server-error DCAPIException.
 */
package com.me.uems.dashboard.api.v1.controller;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.annotations.ValidCardUser;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.webclient.graphs.GraphBean;
import com.me.uems.dashboard.api.v1.model.DashCardAPIBean;
import com.me.uems.dashboard.api.v1.model.DashCardListBean;
import com.me.uems.dashboard.api.v1.model.GraphWrapperBean;
import com.me.uems.dashboard.api.v1.model.helpermodel.DashCardBean;
import com.me.uems.dashboard.api.v1.service.DashCardListService;
import com.me.uems.dashboard.api.v1.service.DashCardService;
import com.me.uems.dashboard.core.constants.UEMSDashboardConstants;
import com.me.uems.dashboard.core.handler.DashboardHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every endpoint below is relative to this root path. The class keeps no per-request fields, so
 * each call works only from its own parameters and the injected contexts.
 */
@Path("summary_2_0")
public class DashboardController {

    /**
     * Passed as the class label in every SyMLogger call in this class.
     */
    private static String sourceClass = DashboardController.class.getName();
    /**
     * One static logger, named "ApiLogger", shared by all methods here.
     */
    private static Logger apiLogger = Logger.getLogger("ApiLogger");

    /**
     * Get the details of a single card using the parameters from the request.
     *
     * @param ui - to get the request details.
     * @param securityContext - securityContext
     * @param requestContext - contains the header and its values
     *
     * @return - DashCardAPIBean.
     */
    @GET
    @CustomerSegmented
    @Path("/cards")
    @Produces({"application/cards.v1+json", "text/plain"})
    @ValidCardUser
    public DashCardAPIBean getDashboardCard(@Context UriInfo ui, @Context SecurityContext securityContext,
        @Context ContainerRequestContext requestContext) throws DCAPIException{
        // Label passed with each log call from this method.
        String sourceMethod = "getDashboardCard";
        // The cast sits outside the try block, so a failure here is not caught and wrapped by the
        // catch clauses below. The login ID from this principal is later used as the technician ID
        // when a filter choice is saved.
        DCUser dcUser=(DCUser)securityContext.getUserPrincipal();
        try{
            // Keys are read exactly as sent, including bracketed forms such as meta[viewName].
            MultivaluedMap<String,String> queryMap = ui.getQueryParameters();
            String viewName = null;
            String parentViewName = null;
            Long filterID = null;
            Long filterValueID = null;
            Long resourceId = null;
            Long probeId = null;
            String filterName= "";
            String filterValue="";
            String dashboardName = "";
            // Only when this becomes true does the method save the filter choice, after the bean
            // has been built.
            Boolean isFilterCall = false;
            Boolean renderCardData = true;
            // The -1 default never reaches cardProps; the cardId key is added only when the
            // request supplies a cardId.
            Long cardId = -1L;
            // Properties is a Hashtable and rejects null values, so each key is put only when its
            // parameter is present. formCardBean therefore sees a missing key, never a null value,
            // for anything the request omits.
            Properties cardProps = new Properties();
            if(queryMap.containsKey("meta[viewName]")) {
                @SuppressWarnings("unchecked")
                List<String> list = queryMap.get("meta[viewName]");
                viewName = list.get(0);
                // The view name is stored under both "selected" and "viewName".
                cardProps.put("selected", viewName);
                cardProps.put("viewName", viewName);
            }
            if(queryMap.containsKey("meta[parentViewName]")) {
                @SuppressWarnings("unchecked")
                List<String> list = queryMap.get("meta[parentViewName]");
                parentViewName = list.get(0);
                cardProps.put("parentViewName", parentViewName);
            }
            if(queryMap.containsKey("meta[filterCall]")) {
                @SuppressWarnings("unchecked")
                List<String> list = queryMap.get("meta[filterCall]");
                // Boolean.parseBoolean gives true only for "true" in any case. Any other text,
                // such as "yes" or "1", leaves this false.
                isFilterCall = Boolean.parseBoolean(list.get(0));
            }
            if(queryMap.containsKey("dashboardName")) {
                dashboardName = queryMap.getFirst("dashboardName");
                cardProps.put("dashboardName",dashboardName);
            }
            // The lookup also runs when dashboardName is still "". A null result is allowed and is
            // checked before customization.
            DashboardHandler dashboardImplObj = DashboardHandler.getImplClass(dashboardName);
            // An empty filterId is skipped. A non-numeric value makes parseLong throw, which the
            // generic catch turns into a 500.
            if (queryMap.containsKey("filterId") && !queryMap.getFirst("filterId").isEmpty()) {
                filterID = Long.parseLong(queryMap.getFirst("filterId"));
                cardProps.put("filterId", filterID);
            }
            // A filter value switches on showFilter and isCardFilterApplied. The filter name
            // lookup runs only when filterId was also supplied.
            if (queryMap.containsKey("filterValueId") && !queryMap.getFirst("filterValueId").isEmpty()) {
                filterValueID = Long.parseLong(queryMap.getFirst("filterValueId"));
                cardProps.put("filterValueId", filterValueID);
                cardProps.put("showFilter", UEMSDashboardConstants.SHOW_FILTER);
                cardProps.put("isCardFilterApplied", true);
                if(filterID != null) {
                    filterName = DCApiFactoryProvider.getUemsDashboardAPI().getFilterName(filterID);
                }
                if(filterValueID != null) {
                    filterValue = DCApiFactoryProvider.getUemsDashboardAPI().getValueName(filterID,filterValueID);
                }
            }
            // There is no empty-string check here, so resourceId= with no value throws
            // NumberFormatException and ends as a 500.
            if(queryMap.containsKey("resourceId")) {
                resourceId = Long.parseLong(queryMap.getFirst("resourceId"));
                cardProps.put("isResourceDashboard", true);
                cardProps.put("resourceId", resourceId);
            }
            if(queryMap.containsKey("probeID")) {
                probeId = Long.parseLong(queryMap.getFirst("probeID"));
                cardProps.put("probeID", probeId);
            }
            if(queryMap.containsKey("cardId")) {
                cardId = Long.parseLong(queryMap.getFirst("cardId"));
                cardProps.put("cardId",cardId);
            }
            // The component flags are set only when dashType and componentId are both present and
            // non-empty. For resourceId=5&dashType=x&componentId=9, cardProps holds resourceId 5
            // and componentId 9, while the local resourceId becomes 9.
            if(queryMap.containsKey("dashType") && queryMap.containsKey("componentId") &&
                    !queryMap.getFirst("dashType").equalsIgnoreCase("") && !queryMap.getFirst("componentId").equalsIgnoreCase("")){
            	cardProps.put("isComponentDashboard", true);
            	cardProps.put("dashType", queryMap.getFirst("dashType"));
            	 resourceId = Long.parseLong(queryMap.getFirst("componentId"));
                  cardProps.put("componentId", resourceId);
            	
            }
            // This endpoint always passes true, whereas getDashboardCards passes false to the list
            // service.
            cardProps.put("renderCardData",renderCardData);
            DashCardAPIBean resultBean = DashCardService.getInstance().formCardBean(cardProps);
            // A null dashboard type and component ID are replaced with "" and 0 before the handler
            // runs, so customization always sees non-null values for them.
            resultBean.setDashboardType(resultBean.getDashboardType() != null ? 
            		resultBean.getDashboardType() :"" );
            resultBean.setComponentId(resultBean.getComponentId() != null ? 
            		resultBean.getComponentId():0l );
            if(dashboardImplObj != null){	
            	dashboardImplObj.customizeCardBean(dashboardName,resultBean);
            }
            // A missing X-Customer property, or "all" in any case, gives a null customer ID.
            // Otherwise the value must parse as a long: "12" gives 12, while "abc" throws and ends
            // as a 500.
            String customerIDStr = (String)requestContext.getProperty("X-Customer");
            Long custId = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
            Long techId = dcUser.getLoginID();

            // The whole cardProps, including any filterId and filterValueId, is saved for this
            // customer and technician. A failure here aborts the request with a 500 even though
            // the bean is already built.
            if(isFilterCall) {
                DCApiFactoryProvider.getUemsDashboardAPI().updateCardFilterUser(custId,techId, cardProps);
                SyMLogger.info(apiLogger, sourceClass, sourceMethod, "Updated the DB with the latest filterID and filterValueID");
            }
            // When manual approval is off on either patch dashboard, the released-severity or
            // missing-patches-by-RT card is set to x 0, width 12 and height 25. Titles are
            // compared with the I18N message for each key, so a match depends on the current
            // translation.
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
            if(!isManualApprovedEnabled &&(dashboardName.equalsIgnoreCase("smp-vuln-patch")|| dashboardName.equalsIgnoreCase("patch-home"))) {
                if(resultBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("dc.pmp.dashboard.card.released_severity_matrix"))|| resultBean.getCardTitle().equalsIgnoreCase(I18N.getMsg("dc.patch.graph.missing_patches_by_RT"))) {
                    resultBean.setxPos(0);
                    resultBean.setWidth(12);
                    resultBean.setHeight(25);
                }
            }
            SyMLogger.info(apiLogger, sourceClass, sourceMethod, "Formed DashCardAPIBean result bean");
            return resultBean;
        }
        catch(DCAPIException ex){
            throw ex;
        }
        catch(Exception ex){
            // Every other failure is logged with its stack trace and reported as
            // INTERNAL_SERVER_ERROR with INTERNAL_ERROR.
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while forming response for getDashboardCards", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response getDashboardCards"+ex.getStackTrace());
        }
    }

    /**
     * Get all card details using the parameters from the request.
     *
     * @param dashboardName - name of the dashboard
     * @param resourceId    - resourceId of the resource dashboard
     * @param dashType    - DashboardType of the component dashboard
     * @param componentId - componentId of the component dashboard
     * @param requestContext    - containerRequestContext for request header.
     * @param securityContext - securityContext
     *
     * @return - DashCardListBean.
     */
    @GET
    @CustomerSegmented
    @Path("/dashboards")
    @Produces({"application/dashboards.v1+json", "text/plain"})
    public DashCardListBean getDashboardCards(@QueryParam("dashboardName") String dashboardName, @QueryParam("resourceId") Long resourceId
                  ,@QueryParam("dashType") String dashType, @QueryParam("componentId") String componentId,
                                              @Context ContainerRequestContext requestContext, @Context SecurityContext securityContext) throws DCAPIException{
        // Label passed with each log call from this method.
        String sourceMethod = "getDashboardCards";
        DCUser dcUser=(DCUser)securityContext.getUserPrincipal();
        try {
            Long loginId = dcUser.getLoginID();
            String customerIDStr = (String)requestContext.getProperty("X-Customer");
            // Same X-Customer rule as getDashboardCard: null or "all" gives null, and any other
            // value must parse as a long.
            Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
            // A null ID or -1 means the name is unknown.
            Long dashboardID = DCApiFactoryProvider.getUemsDashboardAPI().getDashBoardId(dashboardName);
            DashboardHandler dashboardImplObj = DashboardHandler.getImplClass(dashboardName);

            SyMLogger.info(apiLogger, sourceClass, sourceMethod, "Fetch the dashboard cards for " + "dashboardName: " + dashboardName + " " + "resourceId: " + resourceId);
            // An unknown dashboard becomes a 204 DCAPIException, which the first catch passes
            // through unchanged.
            if (dashboardID == null || dashboardID == -1L) {
                SyMLogger.warning(apiLogger, sourceClass, sourceMethod, "DashboardID not found in DB");
                throw new DCAPIException(Response.Status.NO_CONTENT, DCAPIErrorCodes.NO_CONTENT, "DashboardID not found", null);
            }

            // A known dashboard with a null or empty DataObject gets an empty DashCardListBean
            // rather than an error, unlike the unknown-name case.
            DataObject resultDO = DCApiFactoryProvider.getUemsDashboardAPI().getDashBoardDO(dashboardID);
            if(resultDO == null || resultDO.isEmpty()) {
                SyMLogger.warning(apiLogger, sourceClass, sourceMethod, "No content for dashboard was found dashboard id-" + dashboardID);
                return new DashCardListBean();
            }
            // The list endpoint passes false, in contrast to getDashboardCard, which always puts
            // true.
            Boolean renderCardData = false;
            Properties properties = new Properties();
            // dashType and componentId are added only as a pair, because Properties rejects nulls.
            // Unlike the single-card endpoint, empty strings pass through here.
            if(dashType!=null && componentId!= null) {
            	properties.put("dashType", dashType);
            	properties.put("componentId", componentId);
            }
            if(resourceId != null) {
                properties.put("resourceId", resourceId);
            }
            // Cards are built from the dashboard's DataObject together with the properties, the
            // customer and the login ID.
            List<DashCardBean> cardBeans = DashCardListService.getInstance().formDashCardBeanFromDO(dashboardName,resultDO,properties,renderCardData,customerID,loginId);
            // Each bean is customized in list order, only when a handler exists for this dashboard
            // name.
            for(int i=0; i<cardBeans.size(); i++) {
                DashCardBean cardBean = cardBeans.get(i);
                if(dashboardImplObj != null) {
                    dashboardImplObj.customizeCardBean(dashboardName,cardBean);
                }
            }

            DashCardListBean resultBean = new DashCardListBean();
            resultBean.setDashboardName(dashboardName);
            resultBean.setCardBeans(cardBeans);
            SyMLogger.info(apiLogger, sourceClass, sourceMethod, "DashCardListBean Result Bean formed for " + "Dashboard: " + dashboardName);
           // The same PATCH_APPROVAL gate as in getDashboardCard, checked for this request's
           // customer.
           boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
            if(!isManualApprovedEnabled && (dashboardName.equalsIgnoreCase("smp-vuln-patch") || dashboardName.equalsIgnoreCase("patch-home"))){
                // Removal goes through the iterator, so cards can be dropped mid-loop without a
                // ConcurrentModificationException on the list returned by getCardBeans.
                Iterator cardIterator=resultBean.getCardBeans().iterator();
                while(cardIterator.hasNext())
                {
                    DashCardBean card=(DashCardBean)cardIterator.next();
                    // The else-if chain gives each card at most one action. Each branch also needs
                    // the card's dashboard ID to match. With approval off on patch-home, the
                    // missing-patches-by-AT card is removed and the by-RT card is set to x 0,
                    // width 12 and height 25.
                    if(card.getCardTitle().equalsIgnoreCase(I18N.getMsg("dc.pmp.dashboard.card.approved_severity_matrix"))&& (card.getDashboardId().equals("smp-vuln-patch"))){
                        cardIterator.remove();
                    }
                    else if( card.getCardTitle().equalsIgnoreCase(I18N.getMsg("dc.patch.graph.missing_patches_by_AT"))&& (card.getDashboardId().equals("patch-home")))
                    {
                        cardIterator.remove();
                    }
                        else if(card.getCardTitle().equalsIgnoreCase(I18N.getMsg("dc.pmp.dashboard.card.released_severity_matrix"))&& (card.getDashboardId().equals("smp-vuln-patch")))
                        {
                            card.setxPos(0);
                            card.setWidth(12);
                            card.setHeight(25);
                        }
                    else if(card.getCardTitle().equalsIgnoreCase(I18N.getMsg("dc.patch.graph.missing_patches_by_RT"))&& (card.getDashboardId().equals("patch-home")))
                    {
                        card.setxPos(0);
                        card.setWidth(12);
                        card.setHeight(25);
                    }
                }
            }
            // If the patch gate did not apply, the list holds exactly the customized beans.
            return resultBean;
        }
        catch(DCAPIException ex){
            throw ex;
        }
        catch (Exception ex)
        {
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while forming response for getDashboardCards", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response getDashboardCards"+ex.getStackTrace());
        }
    }

    /**
     * Update the order of cards for the given dashboard.
     *
     * @param dashboardBean - DashCardListBean containing the card details user has saved.
     * @param dashboardName - Name of the dashboard.
     *
     * @return - true if successfully updated.
     */
    @PUT
    @CustomerSegmented
    @Path("/dashboards/{dashboardName}")
    @Consumes("application/dashboardsOrder.v1+json")
    public Boolean updateDashboardOrder(DashCardListBean dashboardBean, @PathParam("dashboardName") String dashboardName) throws DCAPIException {
        // Label passed with each log call from this method.
        String sourceMethod = "updateDashboardOrder";
        try {

            SyMLogger.info(apiLogger, sourceClass, sourceMethod, "Updating the dashboard properties for dashboard: " + dashboardName);
            // The name is resolved before the bean is converted, so an unknown dashboard returns
            // 204 without touching the card data.
            Long dashboardID = DCApiFactoryProvider.getUemsDashboardAPI().getDashBoardId(dashboardName);
            if (dashboardID == null || dashboardID == -1L) {
                SyMLogger.warning(apiLogger, sourceClass, sourceMethod, "DashboardID not found in DB");
                throw new DCAPIException(Response.Status.NO_CONTENT, DCAPIErrorCodes.NO_CONTENT, "DashboardID not found", null);
            }
            // The saved card layout is converted to a JSON array and stored against the dashboard
            // ID. No user or customer is passed to this update.
            JSONArray dashCardJSONArr = DashCardListService.getInstance().formDashCardJSONFromBean(dashboardBean);
            DCApiFactoryProvider.getUemsDashboardAPI().updateDashboardDO(dashboardID,dashCardJSONArr);
            SyMLogger.info(apiLogger, sourceClass, sourceMethod, "Successfully updated the dashboard: "+dashboardName);
        }
        catch(DCAPIException ex){
            throw ex;
        }
        catch(Exception ex){
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while forming response for getDashboardCards", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response getDashboardCards"+ex.getStackTrace());
        }
        // Reached only after the update finishes. A failed update ends in an exception, so this
        // method never returns false.
        return true;
    }

    /**
     * Set the given dashboard as the default dashboard of the user.
     *
     * @param dashboardName - name of the dashboard user set as default.
     * @param securityContext - securityContext
     * @param requestContext - containerRequestContext for request header.
     */
    @PUT
    @CustomerSegmented
    @Path("/defaultdashboard/{dashboardName}")
    @Consumes("application/dashboardsDefault.v1+json")
    public void updateDefaultDashboard(@PathParam("dashboardName") String dashboardName,@Context SecurityContext securityContext,
                                           @Context ContainerRequestContext requestContext)  throws DCAPIException{
        // Label passed with each log call from this method.
        String sourceMethod = "updateFavouriteDashboard";
        DCUser dcUser=(DCUser)securityContext.getUserPrincipal();
        try {
            SyMLogger.info(apiLogger, sourceClass, sourceMethod, "Updating the default dashboard to "+dashboardName);
            Long dashboardID = DCApiFactoryProvider.getUemsDashboardAPI().getDashBoardId(dashboardName);
            // A null ID or -1 means the name is unknown, and the request ends with 204.
            if(dashboardID == null || dashboardID == -1){
                SyMLogger.warning(apiLogger, sourceClass, sourceMethod, "DashboardID not found in DB");
                throw new DCAPIException(Response.Status.NO_CONTENT, DCAPIErrorCodes.NO_CONTENT, "DashboardID not found", null);
            }
            String customerIDStr = (String)requestContext.getProperty("X-Customer");
            // Same X-Customer rule as the other endpoints: null or "all" gives a null customer ID.
            Long custId = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.valueOf(Long.parseLong(customerIDStr)) : null;
            Long loginID =dcUser.getLoginID();
            // Records the dashboard as this login's favourite for the customer. The method returns
            // nothing, so success produces an empty response.
            DCApiFactoryProvider.getUemsDashboardAPI().updateFavouriteDashboard(loginID,custId,dashboardID);
        }
        catch(DCAPIException ex){
            throw ex;
        }
        catch (Exception ex) {
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while updating the default dashboard", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Exception while updating the default dashboard" + ex.getStackTrace());
        }
    }

    @GET
    @CustomerSegmented
    @Path("/summarycards")
    @Produces({"application/cards.v1+json", "text/plain"})
    public GraphWrapperBean getCardDetail(@QueryParam("graphid") String graphid, @QueryParam("viewName") String viewName)  throws DCAPIException{
        // Label passed with each log call from this method.
        String sourceMethod = "getCardDetail";
        GraphWrapperBean graphWrapperBean = new GraphWrapperBean();
        Properties cardProps = new Properties();
        try {
            // The card is resolved from viewName before graphid is validated. A bad viewName
            // therefore yields 204 even when graphid is also invalid.
            Long cardId = DCApiFactoryProvider.getUemsDashboardAPI().getCardId(viewName);
            if (cardId == null || cardId <= 0) {
                SyMLogger.warning(apiLogger, sourceClass, sourceMethod, "CardId not found in DB");
                throw new DCAPIException(Response.Status.NO_CONTENT, DCAPIErrorCodes.NO_CONTENT, "CardId not found");
            }

            // Without flags, Java's \d matches only 0-9, so "42" passes while "", "-1" or "4a"
            // give 400. A digit string too long for a long passes this check, but parseLong then
            // throws and the result is a 500.
            String regex = "\\d+";
            if (graphid == null || !graphid.matches(regex)) {
                apiLogger.log(Level.WARNING, "Provided customerID is not a valid digit");
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "customerID should be a digit");
            }
            String params, graphName;
            // For graphid "42", the graph parameter string becomes "graphId=42".
            params = params = "graphId=" + Long.parseLong(graphid);
            graphName = viewName;
            // The graph type, XML file, generator class and chart implementation are read from
            // this map and cast to String. A null map ends as a 500 through the generic catch.
            HashMap graphHash = DCApiFactoryProvider.getUemsDashboardAPI().getGraphDetails(cardId, graphName);
            GraphBean graphBean = new GraphBean();
            String graphType = (String) graphHash.get("GRAPH_TYPE");
            graphBean.setGraphType(graphType);
            graphBean.setGraphValues(
                    graphName,
                    (String) graphHash.get("XML_FILE"),
                    (String) graphHash.get("GEN_CLASS"),
                    (String) graphHash.get("CHART_IMPL"),
                    params);
            // The encoded chart data from the configured GraphBean becomes the wrapper's chart
            // data as is.
            String chartJSONData = graphBean.getEncodedGraphData();
            graphWrapperBean.setChartData(chartJSONData);
            // Metadata is requested for the same view with showFilter false, because cardProps
            // carries only these two keys.
            cardProps.put("viewName", viewName);
            cardProps.put("showFilter", false);
        JSONObject jsonObject = DCApiFactoryProvider.getUemsDashboardAPI().getChartMetaData(cardProps);
            // The JSON metadata is converted to a HashMap before it is stored on the wrapper.
            graphWrapperBean.setMeta(convertToHashMap(jsonObject));
            // The wrapper ID is parsed from the same validated graphid, so it equals the number in
            // params.
            graphWrapperBean.setId(Long.parseLong(graphid));
        }
        catch(DCAPIException ex){
            throw ex;
        }
        catch (Exception ex) {
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while fetching the card data", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Exception while fetching the card data" + ex.getStackTrace());
        }
        return graphWrapperBean;
    }

    /**
     * Copies only the top-level keys, so nested JSONObject or JSONArray values stay as org.json
     * objects. It never throws: on any failure, including a null input, it logs the error and
     * returns the entries copied so far, which may be none.
     */
    private HashMap<String, Object> convertToHashMap(JSONObject jsonObject) {
        String sourceMethod = "convertToHashMap";
        HashMap<String, Object> result = new HashMap<>();
        try{
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            result.put(key, jsonObject.get(key));
        }
        }
        catch (Exception ex) {
            SyMLogger.error(apiLogger, sourceClass, sourceMethod, "Exception while fetching the card data", ex);

        }
        return result;
    }
}
