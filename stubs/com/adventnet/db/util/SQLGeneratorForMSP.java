// Stand-in for the maker's persistence framework (per-customer query rewriting of the multi-customer edition); no registry serves it.
package com.adventnet.db.util;

import com.adventnet.ds.query.Query;

/**
 * Rewrites a select with the criteria that limit it to the current customer. No customer scope is
 * set by anything in this program, so the query comes back as it is.
 */
public class SQLGeneratorForMSP {
    private static final SQLGeneratorForMSP INSTANCE = new SQLGeneratorForMSP();

    public static SQLGeneratorForMSP getInstance() {
        return INSTANCE;
    }

    public Query getCustomerCriteriaAppendedQuery(Query query) {
        return query;
    }
}
