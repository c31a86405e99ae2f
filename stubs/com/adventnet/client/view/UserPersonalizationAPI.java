// Stand-in for the maker's view framework: what a user changed of a view.
package com.adventnet.client.view;

import com.adventnet.client.components.table.web.TablePersonalizationUtil;

public class UserPersonalizationAPI {

    /** Returns the view to its definition for the account. */
    public static void removePersonalizedView(String viewName, Long accountId) {
        TablePersonalizationUtil.removePersonalization(viewName, accountId);
    }
}
