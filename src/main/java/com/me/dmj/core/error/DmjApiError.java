/*
 * Describes an API error that cannot change once built. It is filled in through its Builder and
 * read by DmjAPIException to build the response status and JSON body. build() copies the builder's
 * current values into final fields, so one builder can produce several errors, each keeping the
 * values it had when built.
 */
package com.me.dmj.core.error;

import java.util.Locale;

/**
 * An error an API answers: its code, the i18n key of its message, the locale to show it in and the HTTP
 * status. Built with {@link #newBuilder()}.
 */
public class DmjApiError {

    private final String errorCode;
    private final String errorI18nKey;
    private final Locale locale;
    private final int httpStatus;

    private DmjApiError(Builder builder) {
        this.errorCode = builder.errorCode;
        this.errorI18nKey = builder.errorI18nKey;
        this.locale = builder.locale;
        this.httpStatus = builder.httpStatus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorI18nKey() {
        return errorI18nKey;
    }

    public Locale getLocale() {
        return locale;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public static class Builder {
        private String errorCode;
        private String errorI18nKey;
        private Locale locale;
        /**
         * The status is 500 unless setHttpStatus is called. The other fields stay null, and
         * DmjAPIException leaves error_description out of the body when the i18n key is null.
         */
        private int httpStatus = 500;

        public Builder setErrorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder setErrorI18nKey(String errorI18nKey) {
            this.errorI18nKey = errorI18nKey;
            return this;
        }

        public Builder setLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public Builder setHttpStatus(int httpStatus) {
            this.httpStatus = httpStatus;
            return this;
        }

        public DmjApiError build() {
            return new DmjApiError(this);
        }
    }
}
