package com.me.mdm.server.directory;

import org.json.JSONObject;

/**
 * The directory jobs of the MDM API: the directory bind templates are DirectoryTemplateHandler's.
 */
public class DirectoryFacade {

    private final DirectoryTemplateHandler templateHandler = new DirectoryTemplateHandler();

    /**
     * Adds the bind template of the request's body (msg_body) for the request's customer, or changes the one its
     * bindpolicytemplate_id names; gives the template as stored.
     */
    public JSONObject createTemplate(JSONObject request) throws Exception {
        return templateHandler.addOrModifyDirectoryBindTemplate(request);
    }
}
