/*
 * Describes an enrollment template by customer, template id, template type and user, and is passed
 * to EnrollmentTemplateListener.templateInvalidated. It can be created only through the nested
 * Builder and has no setters.
 */
package com.adventnet.sym.server.mdm.core;

public class EnrollmentTemplateEvent {
	private Long customerID;
	private Long templateID;
	private int templateType;
	private Long userID;

	private EnrollmentTemplateEvent(Builder builder) {
		this.customerID =  builder.customerID;
		this.templateID =  builder.templateID;
		this.templateType =  builder.templateType;
		this.userID =  builder.userID;
	}

	/**
	 * Each setter returns the builder so calls can be chained. Unset Long fields stay null and an
	 * unset templateType stays 0; build copies whatever values are set at that moment.
	 */
	public static class Builder {
		private Long customerID;
		private Long templateID;
		private int templateType;
		private Long userID;

		public Builder setCustomerID(final Long customerID) {
			this.customerID = customerID;

			return this;
		}

		public Builder setTemplateID(final Long templateID) {
			this.templateID = templateID;

			return this;
		}

		public Builder setTemplateType(final int templateType) {
			this.templateType = templateType;

			return this;
		}

		public Builder setUserID(final Long userID) {
			this.userID = userID;

			return this;
		}

		public EnrollmentTemplateEvent build() {
			return new EnrollmentTemplateEvent(this);
		}
	}

	public Long getCustomerID() {
		return customerID;
	}

	public Long getTemplateID() {
		return templateID;
	}

	public int getTemplateType() {
		return templateType;
	}

	public Long getUserID() {
		return userID;
	}

}
