/*
 * Reads and upserts a template's per-medium content in TemplateToMediumRel, keyed by template and
 * medium. The controller reads all rows of a template for display and writes one row per medium on
 * save.
 */
package com.me.emsalerts.notifications.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Map;

/**
 * A template's content per medium (TemplateToMediumRel.MEDIUM_DATA, JSON such as {"subject", "description"}).
 */
public class MediumDAOUtil {

    /** The template's TemplateToMediumRel rows. */
    public DataObject getMediumDetailsForTemplates(Long templateID) throws DataAccessException {
        // Returns every medium row of the template; an empty data object when it has none.
        return SyMUtil.getPersistence().get("TemplateToMediumRel", new Criteria(Column.getColumn("TemplateToMediumRel", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
    }

    /** Stores the medium's content ({mediumID, mediumData}) for the template. */
    public void populateMediumData(Long templateID, Map mediumDetails) throws DataAccessException {
        // Accepts numeric or string ids; a missing mediumID becomes "null" and throws
        // NumberFormatException.
        Long mediumID = Long.valueOf(String.valueOf(mediumDetails.get("mediumID")));
        Object mediumData = mediumDetails.get("mediumData");
        DataObject dobj = SyMUtil.getPersistence().get("TemplateToMediumRel", new Criteria(Column.getColumn("TemplateToMediumRel", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("TemplateToMediumRel", "MEDIUM_ID"), mediumID, QueryConstants.EQUAL)));
        // At most one row per template and medium is maintained: a new row is added only when none
        // matches, otherwise the first match is updated in place.
        if (dobj.isEmpty()) {
            Row row = new Row("TemplateToMediumRel");
            row.set("TEMPLATE_ID", templateID);
            row.set("MEDIUM_ID", mediumID);
            // The content is stored as its string form; a null mediumData stores null.
            row.set("MEDIUM_DATA", mediumData == null ? null : mediumData.toString());
            dobj.addRow(row);
            SyMUtil.getPersistence().add(dobj);
        } else {
            Row row = dobj.getFirstRow("TemplateToMediumRel");
            // Only the content changes on update; the template and medium keys stay as found.
            row.set("MEDIUM_DATA", mediumData == null ? null : mediumData.toString());
            dobj.updateRow(row);
            SyMUtil.getPersistence().update(dobj);
        }
    }
}
