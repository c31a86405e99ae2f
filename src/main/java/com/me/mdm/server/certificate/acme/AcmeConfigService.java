/*
 * Serves the ACME configuration API for one customer: it lists configurations page by page,
 * fetches one, and adds, modifies or deletes them. Add, modify and delete first check the caller's
 * role. Add and modify also copy the directory URL from the chosen ACME server into the
 * configuration, run AcmeConfigValidator, and then hand off to AcmeConfigManager. Reads and writes
 * go through AcmeConfigDAO and AcmeConfigManager; this class holds no state of its own.
 */
package com.me.mdm.server.certificate.acme;

import com.adventnet.ds.query.Range;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.mdm.certificates.scepserver.PkiServerType;
import com.adventnet.sym.server.mdm.certificates.scepserver.ScepServer;
import com.adventnet.sym.server.mdm.certificates.scepserver.ScepServerManager;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.me.dmj.core.BaseAPIModel;
import com.me.dmj.core.delta.DeltaTokenUtil;
import com.me.dmj.core.paging.PagingUtil;
import com.me.dmj.core.paging.model.Pagination;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.certificate.AcmeConfigList;
import com.me.mdm.server.device.api.model.MetaDataModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class AcmeConfigService {
    public AcmeConfigList getAcmeConfigs(BaseAPIModel baseAPIModel, String searchText) throws Exception {
        PagingUtil pagingUtil = new Pagination().getPagingUtil();
        DeltaTokenUtil deltaTokenUtil = new DeltaTokenUtil(baseAPIModel.getRequestUri());

        // Rejects the request with COM0021 when the delta token's timestamp is more than 10 hours
        // old (10*60*60*1000 = 36,000,000 ms).
        if (System.currentTimeMillis() - deltaTokenUtil.getRequestTimestamp() > 10 * 60 * 60 * 1000) {
            throw new APIHTTPException("COM0021");
        }
        // The total is counted first with the same search text. When it is zero, the paged query
        // is skipped and an empty list is returned, but the metadata still reports the count.
        int acmeConfigCount = AcmeConfigDAO.getAcmeConfigCount(baseAPIModel.getCustomerId(), searchText);

        AcmeConfigList acmeConfigList = new AcmeConfigList();
        if (acmeConfigCount != 0) {
            // The page window comes from the paging start index and limit, so the DAO returns only
            // that slice and not every match.
            Range range = new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit());
            List<AcmeConfig> acmeConfigs = AcmeConfigDAO.getAcmeConfigs(baseAPIModel.getCustomerId(), range, searchText);
            acmeConfigList.setAcmeConfigs(acmeConfigs);
        } else {
            acmeConfigList.setAcmeConfigs(new ArrayList<>());
        }

        MetaDataModel meta = new MetaDataModel();
        meta.setTotalCount(acmeConfigCount);
        acmeConfigList.setMetadataModel(meta);

        return acmeConfigList;
    }

    public AcmeConfig getAcmeConfig(long acmeConfigId, long customerId) throws DataAccessException, JsonProcessingException {
        return AcmeConfigDAO.getAcmeConfig(acmeConfigId, customerId);
    }

    public long addAcmeConfig(long acmeServerId, AcmeConfig acmeConfig) throws DataAccessException {
        // The role check comes before validation and lookups, so an unauthorised caller gets
        // COM0015 without any database reads.
        authorizeUser();

        // A null id marks a new configuration, so the existence check is skipped and the name must
        // be unique among all of the customer's configurations.
        AcmeConfigValidator.validatePreRequisitesOfAcmeConfig(null, acmeConfig);

        includeAcmeServerDetailsToAcmeConfig(acmeServerId, acmeConfig);

        return AcmeConfigManager.addAcmeConfig(acmeServerId, acmeConfig);
    }

    public void modifyAcmeConfig(long acmeConfigId, long acmeServerId, AcmeConfig acmeConfig) throws Exception {
        authorizeUser();

        // Here the directory URL is filled in from the server before validation runs; add
        // validates first.
        includeAcmeServerDetailsToAcmeConfig(acmeServerId, acmeConfig);

        AcmeConfigValidator.validatePreRequisitesOfAcmeConfig(acmeConfigId, acmeConfig);

        AcmeConfigManager.modifyAcmeConfig(acmeConfigId, acmeConfig);
    }

    public void deleteAcmeConfig(long customerId, long userId, long loginId, long acmeServerId, Map<Object, Object> acmeApiDetails) throws Exception {
        authorizeUser();

        // The ids to delete are expected as a list under "template_ids" and are converted to a
        // JSONArray for the manager.
        List acmeConfigIdsArr = (ArrayList) acmeApiDetails.get("template_ids");
        JSONArray jsonArray = JSONUtil.getInstance().convertListToJSONArray(acmeConfigIdsArr);
        // String.valueOf followed by parseBoolean means a Boolean true and the string "true" in
        // any letter case both give true. Any other value gives false, and a missing key falls
        // back to false.
        boolean isRedistribute = Boolean.parseBoolean(String.valueOf(acmeApiDetails.getOrDefault("redistribute_profiles", Boolean.FALSE)));
        AcmeConfigManager.deleteAcmeConfig(acmeServerId, jsonArray, customerId, userId, loginId, isRedistribute);
    }

    private void authorizeUser(){
            String[] rolesRequiredToPerformThisAction = {"All_Managed_Mobile_Devices"};
            if (!APIUtil.getNewInstance().checkRolesForCurrentUser(rolesRequiredToPerformThisAction)) {
                throw new APIHTTPException("COM0015");
            }
    }

    /**
     * Looks up the ACME-type server by the configuration's customer id and the given server id,
     * then copies its server URL into the configuration's directory URL.
     */
    private void includeAcmeServerDetailsToAcmeConfig(long acmeServerId, AcmeConfig acmeConfig) throws DataAccessException {
        ScepServer scepServer = ScepServerManager.getScepServer(acmeConfig.getCustomerId(), acmeServerId, PkiServerType.ACME);
        acmeConfig.setDirectoryUrl(scepServer.getServerUrl());
    }

}
