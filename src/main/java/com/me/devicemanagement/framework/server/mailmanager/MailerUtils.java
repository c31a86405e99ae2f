package com.me.devicemanagement.framework.server.mailmanager;

/**
 * Helpers of mail addresses shown in the console.
 */
public class MailerUtils {

    private static final MailerUtils INSTANCE = new MailerUtils();

    public static MailerUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The address with its local part masked, keeping its first and last character:
     * "john.doe@example.com" gives "j******e@example.com"; a local part of one or two characters is
     * masked whole ("ab@x.org" gives "**@x.org"). Several addresses separated by commas are masked
     * one by one. Text without "@" is masked whole; null gives null.
     */
    public static String getMaskedEmailId(String email) {
        if (email == null) {
            return null;
        }
        if (email.contains(",")) {
            StringBuilder masked = new StringBuilder();
            for (String part : email.split(",")) {
                if (masked.length() > 0) {
                    masked.append(',');
                }
                masked.append(getMaskedEmailId(part.trim()));
            }
            return masked.toString();
        }
        int at = email.lastIndexOf('@');
        String local = at < 0 ? email : email.substring(0, at);
        String domain = at < 0 ? "" : email.substring(at);
        if (local.length() <= 2) {
            return stars(local.length()) + domain;
        }
        return local.charAt(0) + stars(local.length() - 2) + local.charAt(local.length() - 1) + domain;
    }

    private static String stars(int count) {
        StringBuilder stars = new StringBuilder();
        for (int i = 0; i < count; i++) {
            stars.append('*');
        }
        return stars.toString();
    }
}
