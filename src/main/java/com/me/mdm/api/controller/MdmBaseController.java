/*
 * Base for the MDM controllers, declaring application/mdm.v1+json as their response type.
 */
package com.me.mdm.api.controller;

import com.me.dmj.core.BaseController;

import javax.ws.rs.Produces;

@Produces("application/mdm.v1+json")
public class MdmBaseController extends BaseController {

}
