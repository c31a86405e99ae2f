/*
 * Declares three user-image operations (save, delete, fetch), each taking the acting DCUser,
 * returning a JAX-RS Response and able to fail with DCAPIException.
 */
package com.me.dcop.personalization.factory;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public interface PersonalizationService {

    public Response saveUserImage(Map<String, String> extractFileDB, DCUser dcUser, HttpServletRequest request) throws DCAPIException;

    public Response deleteUserImage(DCUser dcRole, HttpServletRequest request) throws DCAPIException;

    public Response getUserImage(DCUser dcRole, boolean base64) throws DCAPIException;
}
