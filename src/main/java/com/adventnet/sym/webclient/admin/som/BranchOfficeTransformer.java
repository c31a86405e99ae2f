package com.adventnet.sym.webclient.admin.som;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.components.table.web.DefaultTransformer;

/**
 * Renders the remote offices' replication columns. A next replication time that has already
 * passed means the office's distribution server has stopped contacting the server; the views add
 * the "distribution server lost" remark for it.
 */
public class BranchOfficeTransformer extends DefaultTransformer {

    /** Whether the next replication time (milliseconds) is still to come. */
    public boolean getValidTime(TransformerContext tableContext, long nextRepTime) {
        return nextRepTime >= System.currentTimeMillis();
    }
}
