package com.adventnet.sym.server.som;

import com.adventnet.ds.query.Criteria;

/**
 * An operating system, or a group of them, whose end of life the product's update data
 * ("end_of_life_os" of the common updates) lists.
 */
public interface OSTypeMapper {

    /**
     * The criteria matching the computers of the table (its OS_NAME and SERVICE_PACK columns) that
     * run an end-of-life version of this system; null when the update data has none for it.
     */
    Criteria getEoLCriteria(String tableAlias);
}
