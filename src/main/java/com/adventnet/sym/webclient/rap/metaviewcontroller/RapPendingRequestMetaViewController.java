/*
 * Limits pending enrollment requests to templates whose type is in
 * EnrollmentTemplateHandler.rapEnrollTemplateType, optionally narrowed to the single type given by
 * the request's templateType parameter.
 */
package com.adventnet.sym.webclient.rap.metaviewcontroller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.mdm.MDMHttpServletRequestUtil;
import com.adventnet.sym.webclient.mdm.enroll.PendingRequestMetaViewController;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;

import javax.servlet.http.HttpServletRequest;

public class RapPendingRequestMetaViewController extends PendingRequestMetaViewController {
    @Override
    protected Criteria getTemplateTypeCriteria(HttpServletRequest request) throws Exception{
        Integer templateType = MDMHttpServletRequestUtil.getIntParam(request, "templateType");
        // For example, a templateType of 5 gives an EQUAL match only if 5 is in the set. A value
        // of -1, or any value outside the set, gives an IN match on every listed type.
        if(!templateType.equals(-1) && EnrollmentTemplateHandler.rapEnrollTemplateType.contains(templateType)) {
            return new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_TYPE"), templateType, QueryConstants.EQUAL);
        }
        else{
            // Passing a zero-length array to toArray yields an Integer[] holding the set's current
            // contents for the IN criteria.
            return new Criteria(Column.getColumn("EnrollmentTemplate", "TEMPLATE_TYPE"), EnrollmentTemplateHandler.rapEnrollTemplateType.toArray(new Integer[0]), QueryConstants.IN);
        }
    }
}
