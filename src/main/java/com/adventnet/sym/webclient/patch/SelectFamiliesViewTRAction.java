/*
 * Sets the row filters for a patch family selection view. It starts from criteria supplied by
 * EPMCriteriaProvider and narrows them by the platform request parameters. For the
 * selectedFamiliesView instance only, it also limits rows to the families named in selectedValues,
 * then hands the query to the inherited setCriteria.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SelectFamiliesViewTRAction extends DCViewRetrieverAction {

    private Logger logger=Logger.getLogger(SelectFamiliesViewTRAction.class.getName());

    /**
     * platform holds a single id, while platformList and selectedValues are comma-separated lists.
     * Example: platform=5 with platformList=1,2 gives the provider criteria AND PLATFORM_ID = 5
     * AND PLATFORM_ID IN ("1","2").
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
        try {
            Criteria criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForProduct(null);
            // Distinct is set before anything can fail, so it stays in place even when building
            // the criteria throws.
            selectQuery.setDistinct(true);
            HttpServletRequest request = viewCtx.getRequest();
            String platformId = request.getParameter("platform");
            // A non-numeric value makes parseInt throw; the catch only logs it, so this method
            // then sets no criteria at all.
            if(platformId != null && !platformId.equals("-1") && !platformId.equals("")){  //to handle while empty value is coming.
                criteria = criteria.and(new Criteria(Column.getColumn("Platform", "PLATFORM_ID"), Integer.parseInt(platformId),QueryConstants.EQUAL));
            }
            String platformList = request.getParameter("platformList");
            if(platformList != null && !platformList.equals("")){
                // List entries are passed as strings without trimming, so "1, 2" yields the
                // entries "1" and " 2".
                String[] platforms = platformList.split(",");
                criteria = criteria.and(new Criteria(Column.getColumn("Platform", "PLATFORM_ID"), platforms, QueryConstants.IN));
            }

            if(viewCtx.getUniqueId().equals("selectedFamiliesView")){
                //Restrict the view to the selected families
                String selectedFamilies=request.getParameter("selectedValues");
                String[] families;
                if(selectedFamilies!=null && !selectedFamilies.isEmpty()){
                    families = selectedFamilies.split(",");

                }else{
                    // An absent or empty selectedValues gives an empty IN list instead of skipping
                    // the family filter.
                    families = new String[0];
                }

               criteria = criteria.and(new Criteria(Column.getColumn("Family", "FAMILYID"), families, QueryConstants.IN));
               Column platformid = Column.getColumn("Platform", "PLATFORM_ID");
               Criteria platformCirt = new Criteria(platformid, 3, QueryConstants.NOT_EQUAL);  //Exclude platform 3
               criteria = criteria.and(platformCirt);
           }

          selectQuery.setCriteria(criteria);
        } catch (Exception ex) {
            logger.log(Level.INFO,"exception occurred while setting criteria", ex);
        }
        finally
        {
           // The call sits in finally, so it runs even after an exception; on success it comes
           // after this method's own criteria have been set.
           super.setCriteria(selectQuery, viewCtx); //invoking super class method
        }
    }
}
