package com.me.uems.dashboard.api.v1.model;

import com.me.uems.dashboard.api.v1.model.helpermodel.DashCardBean;

/**
 * One card answered on its own by the dashboard API.
 */
public class DashCardAPIBean extends DashCardBean {
}
