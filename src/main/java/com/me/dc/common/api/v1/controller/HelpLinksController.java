/*
 * Serves the help links under helpLinks/common by returning HelpLinksService's list of maps
 * unchanged.
 */
package com.me.dc.common.api.v1.controller;

import com.me.dc.common.api.annotations.AllowEntityFilter;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.service.HelpLinksService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("helpLinks")
public class HelpLinksController {

    /**
     * Created directly with new, one service per controller instance.
     */
    HelpLinksService service = new HelpLinksService();

  
    @GET
    @Path("common")
    @AllowEntityFilter
    @Produces("application/helpLinks.v1+json")
    public List<Map<String, Object>> tabComponentHelpLinks() throws DCAPIException {

        return service.tabComponentHelpLinks();
    }

}
