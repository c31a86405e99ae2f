/*
 * Creates ConnectWise Manage service tickets and attaches a configuration to an existing ticket.
 * Each is done with one POST whose JSON body comes from a Properties map, and the response is
 * converted by RestAPIUtil.
 */
package com.me.dc.integration.core.connectwise.util;

import com.me.dc.integration.core.connectwise.rest.CWRestAPI;
import com.me.dc.integration.core.rest.HTTPMethod;
import com.me.dc.integration.core.rest.RestAPIUtil;

import java.util.Properties;

import org.json.JSONObject;

public class CWManageTicketUtil {

    public static JSONObject createTicket(Properties ticketProperties) {
        Properties headers = new Properties();
        headers.put("Content-Type", "application/json");

        CWRestAPI cwRestAPI = new CWRestAPI();
        cwRestAPI.setApiURL("/service/tickets");
        cwRestAPI.setRequestMethod(HTTPMethod.POST);
        cwRestAPI.setHeaders(headers);
        cwRestAPI.setPostData(new JSONObject(ticketProperties).toString());

        cwRestAPI.executeRequest();
        return RestAPIUtil.constructResponseMap(cwRestAPI);
    }

    /**
     * The ticket ID goes in as the path parameter named id, matching the {id} placeholder in the
     * URL. The body holds only the configuration ID under "id". For example, ticket 5 and
     * configuration 9 post {"id":9} to the configurations path of ticket 5.
     */
    public static JSONObject addConfigurationToTicket(Long ticketID, Long configurationID) {
        Properties headers = new Properties();
        headers.put("Content-Type", "application/json");

        Properties params = new Properties();
        params.put("id", configurationID);

        Properties pathParams = new Properties();
        pathParams.put("id", ticketID);

        CWRestAPI cwRestAPI = new CWRestAPI();
        cwRestAPI.setApiURL("/service/tickets/{id}/configurations");
        cwRestAPI.setRequestMethod(HTTPMethod.POST);
        cwRestAPI.setHeaders(headers);
        cwRestAPI.setPathParams(pathParams);
        cwRestAPI.setPostData(new JSONObject(params).toString());

        cwRestAPI.executeRequest();
        return RestAPIUtil.constructResponseMap(cwRestAPI);
    }
}
