package com.adventnet.sym.server.som;

import com.adventnet.ds.query.Criteria;

/**
 * The criteria of the managed computers (their Computer row) running an end-of-life version of any
 * of the given systems.
 */
public class EoLOSCriteriaProvider {

    private static final String TABLE_ALIAS = "Computer";

    private final OSTypeMapper[] osTypes;

    public EoLOSCriteriaProvider(OSTypeMapper[] osTypes) {
        this.osTypes = osTypes;
    }

    /** The systems' criteria joined by OR; null when the update data has none of them. */
    public Criteria getCriteria() {
        Criteria criteria = null;
        for (OSTypeMapper osType : osTypes) {
            Criteria one = osType.getEoLCriteria(TABLE_ALIAS);
            if (one != null) {
                criteria = criteria == null ? one : criteria.or(one);
            }
        }
        return criteria;
    }
}
