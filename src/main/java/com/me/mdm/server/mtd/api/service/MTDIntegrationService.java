/*
 * Turns API calls for an MTD integration into a model built from the caller's customer id, user id
 * and integration type code. It then hands that model to the data handler that
 * MTDIntegrationDataHandler.getInstance picks for that type. Enable, read and remove all follow
 * this pattern, while preDetails passes only the type.
 */
package com.me.mdm.server.mtd.api.service;

import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.server.mtd.api.model.IntegrationDetails;
import com.me.mdm.server.mtd.datahandler.MTDIntegrationDataHandler;
import com.me.mdm.server.mtd.datahandler.model.MTDIntegrationModel;

import java.util.logging.Logger;

public class MTDIntegrationService {
    public Logger logger = Logger.getLogger("MTDLogger");

    /**
     * Always names the integration "CheckPoint" whatever type code is passed. It returns whatever
     * the type's handler gives back from the add-or-update.
     */
    public MTDIntegrationModel enableMTDIntegration(BaseAPIModel baseAPIModel,int type) throws Exception {
        MTDIntegrationModel mtdIntegrationModel = new MTDIntegrationModel();
        mtdIntegrationModel.setCustomerId(baseAPIModel.getCustomerId());
        mtdIntegrationModel.setName("CheckPoint");
        // TYPE.get maps the numeric code to the enum, and getInstance uses that enum to pick the
        // handler, so the code decides which subclass runs.
        mtdIntegrationModel.setType(MTDIntegrationModel.TYPE.get(type));
        mtdIntegrationModel.setUserId(baseAPIModel.getUserId());
        return MTDIntegrationDataHandler.getInstance(mtdIntegrationModel.getType()).addOrUpdateMtdIntegration(mtdIntegrationModel);
    }

    public MTDIntegrationModel getMTDIntegration(BaseAPIModel baseAPIModel,int type) throws Exception {
        MTDIntegrationModel mtdIntegrationModel = new MTDIntegrationModel();
        mtdIntegrationModel.setCustomerId(baseAPIModel.getCustomerId());
        mtdIntegrationModel.setType(MTDIntegrationModel.TYPE.get(type));
        mtdIntegrationModel.setUserId(baseAPIModel.getUserId());
        return MTDIntegrationDataHandler.getInstance(mtdIntegrationModel.getType()).getMTDIntegrationDetails(mtdIntegrationModel);
    }

    public void removeMTDIntegration(BaseAPIModel baseAPIModel,int type) throws Exception {
        MTDIntegrationModel mtdIntegrationModel = new MTDIntegrationModel();
        mtdIntegrationModel.setCustomerId(baseAPIModel.getCustomerId());
        mtdIntegrationModel.setType(MTDIntegrationModel.TYPE.get(type));
        mtdIntegrationModel.setUserId(baseAPIModel.getUserId());

         MTDIntegrationDataHandler.getInstance(mtdIntegrationModel.getType()).removeMtdIntegration(mtdIntegrationModel);
    }

    /**
     * Reads the customer and user from neither the model nor the caller. Only the type is set, so
     * the handler can return details before any integration exists.
     */
    public IntegrationDetails preDetails(BaseAPIModel baseAPIModel,int type) throws Exception {
        IntegrationDetails mtdIntegrationModel = new IntegrationDetails();
        mtdIntegrationModel.setType(MTDIntegrationModel.TYPE.get(type));
        return MTDIntegrationDataHandler.getInstance(mtdIntegrationModel.getType()).getIntegrationDetails(mtdIntegrationModel);
    }
}
