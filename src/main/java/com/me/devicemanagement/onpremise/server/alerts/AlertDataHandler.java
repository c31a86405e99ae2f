/*
 * Builds, for each user account event code, a fresh handler whose listener list starts with the
 * mail handler for that code and continues with the framework's listeners for it. The five static
 * lists map codes to a mail handler class. getMailListener checks them in a fixed order and takes
 * the first list that holds the code. A code in no list, or a null code, gets no mail listener,
 * and only the framework's listeners run.
 */
package com.me.devicemanagement.onpremise.server.alerts;

import com.me.devicemanagement.framework.server.alerts.AlertDataListener;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants.UserAlertConstant;
import com.me.devicemanagement.onpremise.server.emsalerts.PasswordPolicyMailDataHandler;
import com.me.devicemanagement.onpremise.server.emsalerts.ResetPasswordMailDataHandler;
import com.me.devicemanagement.onpremise.server.emsalerts.UserAccountPolicyMailDataHandler;
import com.me.devicemanagement.onpremise.server.emsalerts.UserActionsMailDataHandler;
import com.me.devicemanagement.onpremise.server.emsalerts.UserActivationMailDataHandler;

import java.util.Arrays;
import java.util.List;

/**
 * The alert handler of an event about a user account on the on-premise server: the mail handler that builds the
 * event's mail (the one whose branches name the event code), then the framework's listeners for the code (the
 * mobile notification).
 */
public class AlertDataHandler extends com.me.devicemanagement.framework.server.alerts.AlertDataHandler {

    /**
     * Inactivity and invalid sign-in events: suspension warnings, locks and suspensions, with mail
     * to the technician, the administrator or the user.
     */
    private static final List<Long> ACCOUNT_POLICY_EVENTS = Arrays.asList(UserAlertConstant.ACCOUNT_WILL_BE_SUSPENDED_ON_INACTIVITY,
            UserAlertConstant.ACCOUNT_SUSPENDED_ON_INACTIVITY, UserAlertConstant.ACCOUNT_LOCKED_BY_INVALID_ATTEMPTS_NOTIFY_TECH,
            UserAlertConstant.ACCOUNT_LOCKED_BY_INVALID_ATTEMPTS_NOTIFY_ADMIN, UserAlertConstant.ACCOUNT_SUSPENDED_BY_INVALID_ATTEMPTS_NOTIFY_TECH,
            UserAlertConstant.ACCOUNT_SUSPENDED_BY_INVALID_ATTEMPTS_NOTIFY_ADMIN, UserAlertConstant.NOTIFY_USER_ON_ACCOUNT_SUSPENDED_ON_INACTIVITY,
            UserAlertConstant.NOTIFY_USER_ON_ACCOUNT_SUSPENDED_ON_INVALID_ATTEMPT);

    /**
     * Password policy changes and the notices before and after a password expires.
     */
    private static final List<Long> PASSWORD_POLICY_EVENTS = Arrays.asList(UserAlertConstant.PASSWORD_POLICY_CHANGED_BY_ADMIN,
            UserAlertConstant.NOTIFY_BEFORE_PASSWORD_EXPIRY, UserAlertConstant.NOTIFY_AFTER_PASSWORD_EXPIRY);

    /**
     * Password changes and resets, whether by the administrator, by the user, on expiry or by a
     * third party.
     */
    private static final List<Long> RESET_PASSWORD_EVENTS = Arrays.asList(UserAlertConstant.CHANGE_PASSWORD_FOR_TECH,
            UserAlertConstant.PASSWORD_RESET_NOTIFY_ADMIN, UserAlertConstant.PASSWORD_RESET_NOTIFY_TECH, UserAlertConstant.RESET_PASSWORD_ON_EXPIRY,
            UserAlertConstant.THIRD_PARTY_RESET_PASSWORD, UserAlertConstant.USER_ACCOUNT_PASSWORD_RESET);

    /**
     * Accounts created, deleted, suspended or reactivated by an administrator, with mail to the
     * administrator or the technician.
     */
    private static final List<Long> USER_ACTION_EVENTS = Arrays.asList(UserAlertConstant.ACCOUNT_CREATED_BY_ADMIN_NOTIFY_ADMIN,
            UserAlertConstant.ACCOUNT_DELETED_BY_ADMIN_NOTIFY_ADMIN, UserAlertConstant.ACCOUNT_DELETED_BY_ADMIN_NOTIFY_TECH,
            UserAlertConstant.ACCOUNT_REACTIVATED_BY_ADMIN_NOTIFY_ADMIN, UserAlertConstant.ACCOUNT_REACTIVATED_BY_ADMIN_NOTIFY_TECH,
            UserAlertConstant.ACCOUNT_REACTIVATION_INITIATED, UserAlertConstant.ACCOUNT_SUSPENDED_BY_ADMIN_NOTIFY_ADMIN,
            UserAlertConstant.ACCOUNT_SUSPENDED_BY_ADMIN_NOTIFY_TECH);

    /**
     * Account activation, for directory users, new users and users without a domain.
     */
    private static final List<Long> ACTIVATION_EVENTS = Arrays.asList(UserAlertConstant.AD_USER_ACCOUNT_ACTIVATION,
            UserAlertConstant.NEW_USER_ACCOUNT_ACTIVATION, UserAlertConstant.USER_ACCOUNT_ACTIVATION_WITHOUT_DOMAIN);

    /** A handler with the listeners of the event code. */
    public static AlertDataHandler getInstance(Long eventCode) {
        // A new handler on each call, so listeners added for one event never carry over to
        // another.
        AlertDataHandler handler = new AlertDataHandler();
        AlertDataListener mailListener = getMailListener(eventCode);
        if (mailListener != null) {
            // Added straight to the inherited list before addAlertDataListener runs, which makes
            // the mail handler the first listener.
            handler.alertDataListeners.add(mailListener);
        }
        // The inherited method adds the framework's listeners registered for this code.
        handler.addAlertDataListener(eventCode);
        return handler;
    }

    private static AlertDataListener getMailListener(Long eventCode) {
        // Matching uses Long equality through contains, so a code given as the same number in
        // another Long instance still matches.
        if (ACCOUNT_POLICY_EVENTS.contains(eventCode)) {
            return new UserAccountPolicyMailDataHandler();
        } else if (PASSWORD_POLICY_EVENTS.contains(eventCode)) {
            return new PasswordPolicyMailDataHandler();
        } else if (RESET_PASSWORD_EVENTS.contains(eventCode)) {
            return new ResetPasswordMailDataHandler();
        } else if (USER_ACTION_EVENTS.contains(eventCode)) {
            return new UserActionsMailDataHandler();
        } else if (ACTIVATION_EVENTS.contains(eventCode)) {
            return new UserActivationMailDataHandler();
        }
        // No mail listener; the handler then holds only what addAlertDataListener adds.
        return null;
    }
}
