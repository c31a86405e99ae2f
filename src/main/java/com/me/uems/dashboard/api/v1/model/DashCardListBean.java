/*
 * Mutable holder of a dashboard name and its cards; both start null, and the list is stored and
 * returned as given.
 */
package com.me.uems.dashboard.api.v1.model;

import com.me.uems.dashboard.api.v1.model.helpermodel.DashCardBean;
import java.util.List;

/**
 * The cards of a dashboard.
 */
public class DashCardListBean {

    private String dashboardName;
    /**
     * Typed as DashCardBean, so DashCardAPIBean instances fit too.
     */
    private List<DashCardBean> cardBeans;

    public String getDashboardName() {
        return this.dashboardName;
    }

    public void setDashboardName(String dashboardName) {
        this.dashboardName = dashboardName;
    }

    public List<DashCardBean> getCardBeans() {
        return this.cardBeans;
    }

    public void setCardBeans(List<DashCardBean> cardBeans) {
        this.cardBeans = cardBeans;
    }
}
