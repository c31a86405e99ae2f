package com.me.mdm.server.datausage.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;

/**
 * What a data usage figure counts (DataEntity): an identifier, such as "data.device.full" or an
 * app's package name, and a type (DataUsageConstants.DataUsages.DataEntities, flags OR-ed).
 */
public class DataEntity {

    public String identifier;

    public Integer type;

    public Long entityID;

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * The ENTITY_ID of the entity with this identifier and type, adding the entity when it is not
     * stored yet.
     */
    public Long getAndAddUVH() throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("DataEntity", "ENTITY_IDENTIFIER"), identifier, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DataEntity", "ENTITY_TYPE"), type, QueryConstants.EQUAL));
        DataObject dataObject = MDMUtil.getPersistence().get("DataEntity", criteria);
        if (dataObject.isEmpty()) {
            Row row = new Row("DataEntity");
            row.set("ENTITY_IDENTIFIER", identifier);
            row.set("ENTITY_TYPE", type);
            dataObject.addRow(row);
            dataObject = MDMUtil.getPersistence().add(dataObject);
        }
        entityID = (Long) dataObject.getFirstValue("DataEntity", "ENTITY_ID");
        return entityID;
    }
}
