package com.me.devicemanagement.framework.server.authentication.summaryserver.summary;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The probe scope of the summary server's users (AaaLoginExtn.PROBE_SCOPE): 1 for a user of every probe,
 * 2 for a user of the probes chosen for it.
 */
public class ProbeScopeUsersUtil {

    /** The probe scope of a user who manages every probe, the new ones too. */
    public static final int ALL_PROBES = 1;

    private static ProbeScopeUsersUtil instance = null;

    public static synchronized ProbeScopeUsersUtil getInstance() {
        if (instance == null) {
            instance = new ProbeScopeUsersUtil();
        }
        return instance;
    }

    /** The logins whose scope is every probe. */
    public List<Long> getAllProbeUsers() throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().get("AaaLoginExtn", new Criteria(Column.getColumn("AaaLoginExtn", "PROBE_SCOPE"), ALL_PROBES, QueryConstants.EQUAL));
        List<Long> loginIDs = new ArrayList<>();
        Iterator rows = dataObject.getRows("AaaLoginExtn");
        while (rows.hasNext()) {
            loginIDs.add((Long) ((Row) rows.next()).get("LOGIN_ID"));
        }
        return loginIDs;
    }
}
