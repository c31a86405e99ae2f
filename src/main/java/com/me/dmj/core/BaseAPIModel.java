package com.me.dmj.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import javax.ws.rs.container.ContainerRequestContext;

/**
 * The caller's details every API model carries: the customer the request is for (the X-Customer property
 * or header; the default customer when it names none and the setup is not MSP), the signed-in user and
 * login, and the request URI. None of them is read from or written to the JSON body.
 */
public class BaseAPIModel {

    @JsonIgnore
    private Long customerId;
    @JsonIgnore
    private Long userId;
    @JsonIgnore
    private Long logInId;
    @JsonIgnore
    private String userName;
    @JsonIgnore
    private String requestUri;

    public void setCustomerUserDetails(ContainerRequestContext requestContext) {
        Object customer = requestContext.getProperty("X-Customer");
        if (customer == null) {
            customer = requestContext.getHeaderString("X-Customer");
        }
        String customerStr = customer == null ? null : customer.toString().trim();
        if (customerStr != null && customerStr.matches("\\d+")) {
            this.customerId = Long.valueOf(customerStr);
        } else if (!CustomerInfoUtil.getInstance().isMSP()) {
            this.customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        AuthUtilAccessAPI auth = ApiFactoryProvider.getAuthUtilAccessAPI();
        this.userId = auth.getUserID();
        this.logInId = auth.getLoginID();
        this.userName = auth.getLoginName();
        if (requestContext.getUriInfo() != null) {
            this.requestUri = requestContext.getUriInfo().getRequestUri().toString();
        }
    }

    @JsonIgnore
    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    @JsonIgnore
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @JsonIgnore
    public Long getLogInId() {
        return logInId;
    }

    public void setLogInId(Long logInId) {
        this.logInId = logInId;
    }

    @JsonIgnore
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @JsonIgnore
    public String getRequestUri() {
        return requestUri;
    }

    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }
}
