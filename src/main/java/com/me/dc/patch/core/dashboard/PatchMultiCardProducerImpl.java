/*
 * Builds the payload for the overall_system_status multi-card: a system health graph card and a
 * system compliance graph card, in that order. Each card carries chart metadata from
 * UEMSDashboardHandler, plus either its full graph JSON or just its view name, depending on
 * renderCardData. It marks which card starts selected, by default or from a requested view name.
 * Any exception is logged and whatever array was built so far is returned, which can be empty;
 * other card ids also give an empty array.
 */
package com.me.dc.patch.core.dashboard;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.dashboard.core.handler.MultiCardDataProvider;
import com.me.uems.dashboard.core.handler.UEMSDashboardHandler;
import com.me.uems.dashboard.core.util.UEMSDashboardAPIImpl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PatchMultiCardProducerImpl extends MultiCardDataProvider {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    private static String sourceClass = PatchMultiCardProducerImpl.class.getName();

    @Override
    public JSONArray getMultiCardData(String cardId, Properties cardInfo, Properties addProps) {
        String sourceMethod = "getMultiCardData";
        JSONArray jsonArray = new JSONArray();
        try {
            // Both flags are unboxed or forwarded without null checks. If isResourceDashboard is
            // missing, unboxing it throws NullPointerException, which the catch below turns into
            // an empty result.
            Boolean isResourceDashboard = (Boolean) cardInfo.get("isResourceDashboard");
            Boolean isCardFilterApplied = (Boolean) cardInfo.get("isCardFilterApplied");
            Long resourceId = null;
            Long techId = null;
            Long custId = null;

            if (isResourceDashboard) {
                resourceId = (Long) cardInfo.get("resourceId");
            } else {
                custId = CustomerInfoUtil.getInstance().getCustomerId();
                techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            }

            // Without a renderCardData entry, cards carry only their view name rather than full
            // graph JSON.
            Boolean renderCardData = false;

            if (addProps.containsKey("renderCardData")) {
                renderCardData = (Boolean) addProps.get("renderCardData");
            }

            switch (cardId) {
                case "overall_system_status":
                    // LinkedHashMap keeps insertion order, so the health card is always emitted
                    // first, and in manual mode it is the card selected by default.
                    LinkedHashMap<String, String> cards = new LinkedHashMap<>();
                    Long cardIdl = (Long)cardInfo.get("cardId");
                HashMap<String,Long> cardIdrel = new HashMap<>();


                    cards.put(("system_health_summary"), "dc.patch.graph.SYS_HEALTH_GRAPH");
                    cards.put(("system_compliance_graph"), "dc.home.summary.system_compliance_rep_title");

                    // Each sub-card's dashboard card id is looked up by its view name so it can be
                    // passed on in the card properties.
                    cardIdrel.put(("system_health_summary"),UEMSDashboardAPIImpl.getInstance().getCardId("system_health_summary"));
                    cardIdrel.put(("system_compliance_graph"),UEMSDashboardAPIImpl.getInstance().getCardId("system_compliance_graph"));
                    String selectedViewName = null;
                    Boolean manualFlag = true;
                    Boolean selectedFlag = true;
                    // Supplying selectedViewName turns off manual mode, and selection then follows
                    // that name instead of card order.
                    if(cardInfo.get("selectedViewName") != null){
                        selectedViewName = (String) cardInfo.get("selectedViewName");
                         manualFlag = false;
                    }
                    for (Map.Entry<String, String> cardMap : cards.entrySet()) {
                        String viewName = cardMap.getKey();
                        String displayKey = cardMap.getValue();
                        Properties cardProps = new Properties();
                        Long indivCardId = cardIdrel.get(viewName);

                        // Each sub-card is requested as a normal, non-resource dashboard card with
                        // its filter hidden, and it carries over the parent's card-filter flag.
                        cardProps.put("viewName", viewName);
                        cardProps.put("cardId", indivCardId);
                        cardProps.put("isResourceDashboard", false);
                        cardProps.put("isCardFilterApplied",isCardFilterApplied);
                        cardProps.put("showFilter", false);

                        JSONObject metaData = UEMSDashboardHandler.getInstance().getChartMetaData(cardProps);

                        JSONObject cardObj = new JSONObject();
                        if (renderCardData) {
                            JSONObject cardData = UEMSDashboardHandler.getInstance().getModuleGraphJSON(cardProps);
                            cardObj.put("cardData", cardData);
                        } else {
                            cardObj.put("cardData",viewName);
                        }
                        // In manual mode the first card gets selected=true and the flag then drops
                        // to false, so the second card gets selected=false.
                        if(manualFlag == true){
                            cardObj.put("selected",selectedFlag);
                            if(selectedFlag == true){
                                selectedFlag = false;
                            }
                        }else{
                            // With a requested view, only the matching card gets a "selected" key;
                            // the other card has none. A name that matches neither card leaves
                            // both without one.
                            if(selectedViewName.equals(viewName)){
                                selectedFlag = true;
                                cardObj.put("selected",selectedFlag);
                            }
                        }
                        // The title is the localized text for the card's message key, with no
                        // format arguments.
                        cardObj.put("cardTitle",I18N.getMsg(displayKey, new Object[0]));
                        cardObj.put("cardType","GRAPH");
                        cardObj.put("viewName",viewName);
                        cardObj.put("meta", metaData);

                        jsonArray.add(cardObj);

                    }
                    break;

            }
        } catch (Exception ex) {
            appCtrlLogger.log(Level.SEVERE, sourceClass + " : " + sourceMethod + "Exception while getting multicard data for vmp", ex);
        }
        return jsonArray;
    }
}
