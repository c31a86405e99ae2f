/*
 * Holds an API error's code, i18n key, HTTP status and reference URI, with plain setters and
 * getters and no checks.
 */
package com.me.ems.framework.common.api.v1.model;

import java.util.logging.Logger;

public class ErrorInfo
{
	Logger logger = Logger.getLogger(ErrorInfo.class.getName());
	private String errorCode;
	private String i18nKey;
	/**
	 * Stored as an int while the accessors use Integer. getHttpStatus returns 0 before any set,
	 * and setHttpStatus(null) throws a NullPointerException on unboxing.
	 */
	private int httpStatus;
	private String referenceUri;

    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    public void setI18nKey(String i18nKey)
    {
        this.i18nKey = i18nKey;
    }

    public void setHttpStatus(Integer httpStatus)
    {
        this.httpStatus = httpStatus;
    }

	public String getErrorCode()
	{
		return errorCode;
	}

	public String getI18nKey()
	{
		return i18nKey;
	}

	public Integer getHttpStatus()
	{
		return httpStatus;
	}

	public String getReferenceUri() {
		return referenceUri;
	}

	public void setReferenceUri(String referenceUri) {
		this.referenceUri = referenceUri;
	}
}
