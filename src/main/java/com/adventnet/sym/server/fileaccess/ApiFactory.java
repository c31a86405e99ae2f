package com.adventnet.sym.server.fileaccess;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.general.UtilAccessAPI;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * The product's own entry to the framework's APIs: each getter hands on the implementation that
 * ApiFactoryProvider holds. Patch (EPM) data lives in the product's one database, so its persistence
 * is the same one that SyMUtil gives.
 */
public class ApiFactory
{
	public static FileAccessAPI getFileAccessAPI()
	{
		return ApiFactoryProvider.getFileAccessAPI();
	}

	public static CacheAccessAPI getCacheAccessAPI()
	{
		return ApiFactoryProvider.getCacheAccessAPI();
	}

	public static SchedulerProviderInterface getSchedulerAPI()
	{
		return ApiFactoryProvider.getSchedulerAPI();
	}

	public static UtilAccessAPI getUtilAccessAPI()
	{
		return ApiFactoryProvider.getUtilAccessAPI();
	}

	public static Persistence getEPMPersistence()
	{
		return SyMUtil.getPersistence();
	}

	public static TableNavigatorModel getEPMTableNavigatorModel(SelectQuery selectQuery) throws SyMException
	{
		return SyMUtil.getTableNavigatorModel(selectQuery);
	}

	public static boolean isMDMApplicableProduct()
	{
		// this server carries the MDM modules (com.adventnet.sym.server.mdm), so MDM applies
		return true;
	}
}
