package com.adventnet.sym.webclient.taglib;

import com.adventnet.sym.server.util.SyMUtil;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.jstl.core.ConditionalTagSupport;

/**
 * Conditional tag that compares the SyM parameter named by symParamKey (case-insensitively)
 * with symParamExpectedValue. With condition "EQUAL" the body is rendered on a match,
 * with "NOTEQUAL" only when there is no match; any other condition is rejected.
 */
public class SyMParamCheckTag extends ConditionalTagSupport {

	private String symParamKey;
	private String symParamExpectedValue;
	/**
	 * init() does not clear condition, so a reused instance keeps it until it is set again.
	 */
	private String condition;

	private void init() {
		this.symParamKey = null;
		this.symParamExpectedValue = null;
	}


	/**
	 * @return the symParamKey
	 */
	public String getSymParamKey() {
		return this.symParamKey;
	}

	/**
	 * @param symParamkey the symParamKey to set
	 */
	public void setSymParamKey(String symParamkey) {
		this.symParamKey = symParamkey;
	}

	/**
	 * @return the symParamExpectedValue
	 */
	public String getSymParamExpectedValue() {
		return this.symParamExpectedValue;
	}

	/**
	 * @param symParamExpectedValue the symParamExpectedValue to set
	 */
	public void setSymParamExpectedValue(String symParamExpectedValue) {
		this.symParamExpectedValue = symParamExpectedValue;
	}

	/**
	 * @return the condition
	 */
	public String getCondition() {
		return this.condition;
	}

	/**
	 * @param condition the condition to set
	 */
	public void setCondition(String condition) {
		this.condition = condition;
	}


	public SyMParamCheckTag() {
		super();
		this.init();
	}


	/* (non-Javadoc)
	 * @see javax.servlet.jsp.jstl.core.ConditionalTagSupport#condition()
	 */
	@Override
	protected boolean condition() throws JspTagException {
		// condition is required and matched case-sensitively. A null condition throws
		// NullPointerException here rather than JspTagException.
		if(this.condition.equals("EQUAL") || this.condition.equals("NOTEQUAL")) {
			boolean value = false;
			String symParamValue = SyMUtil.getSyMParameter(symParamKey);
			// A missing parameter counts as no match, so NOTEQUAL renders the body when the
			// parameter is absent.
			if(symParamValue != null && symParamValue.equalsIgnoreCase(this.symParamExpectedValue)) {
				value = true;
			}
			return this.condition.equals("EQUAL")?value:!value;
		}
		else {
			throw new JspTagException("Unknown Condition Specified  -   " + this.condition);
		}
	}
	
	@Override
	public void release() {
		super.release();
		// Resets the key and expected value so a reused instance starts without them.
		this.init();
	}
	
}
