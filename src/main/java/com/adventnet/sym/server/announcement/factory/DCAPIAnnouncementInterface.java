/*
 * Declares the add, edit and delete announcement operations as default methods that each throw
 * DCAPIException with INVALID_IMPL_CALL. An implementation therefore overrides only the operations
 * it supports, and a call to any other operation fails with that error instead of doing nothing.
 */
package com.adventnet.sym.server.announcement.factory;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public interface DCAPIAnnouncementInterface {
	
	/**
	 * isModify comes from the caller and is not read by these defaults; they throw whatever it
	 * holds.
	 */
	default Object addAnnouncement(HttpServletRequest request,Object announcementObject, ArrayList operationTokenList,Boolean isModify) throws Exception
	{
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call", new String[0]);
	}

	default Object editAnnouncement(HttpServletRequest request,Object announcementObject, ArrayList operationTokenList,Boolean isModify) throws Exception
	{
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call", new String[0]);
	}

	default Object deleteAnnouncement(HttpServletRequest request,Object announcementObject, ArrayList operationTokenList,Boolean isModify) throws Exception
	{
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call", new String[0]);
	}

}
