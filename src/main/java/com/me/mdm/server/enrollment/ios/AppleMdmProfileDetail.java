/*
 * Holds the values for an Apple MDM enrollment profile, keyed to one enrollment request. Callers
 * fill a nested Builder through chained setters, then call build(), which copies the builder's
 * values into the outer object's final fields. Only the enrollment request id is required; strings
 * left unset stay null and the port stays 0.
 */
package com.me.mdm.server.enrollment.ios;

public class AppleMdmProfileDetail {
    public final long enrollmentRequestId;
    public final String serverFqdn;
    public final int serverPort;
    public final String serverUrlPath;
    public final String checkInUrlPath;
    public final String urlQueryParams;
    public final String managedAppleId;

    /**
     * Reads each value through the builder's getters. Later setter calls on the same builder do
     * not change objects already built.
     */
    public AppleMdmProfileDetail(Builder appleMdmProfileDetailBuilder) {
		super();
		this.enrollmentRequestId = appleMdmProfileDetailBuilder.getEnrollmentRequestId();
		this.serverFqdn = appleMdmProfileDetailBuilder.getServerFqdn();
		this.serverPort = appleMdmProfileDetailBuilder.getServerPort();
		this.serverUrlPath = appleMdmProfileDetailBuilder.getServerUrlPath();
		this.checkInUrlPath = appleMdmProfileDetailBuilder.getCheckInUrlPath();
		this.urlQueryParams = appleMdmProfileDetailBuilder.getUrlQueryParams();
		this.managedAppleId = appleMdmProfileDetailBuilder.getManagedAppleId();
	}
    
    /**
     * A mutable collector whose setters return the same builder, so calls can be chained before
     * build().
     */
    public static class Builder {

		/**
		 * Fixed at construction, so every object built from this builder shares the same request
		 * id.
		 */
		private final long enrollmentRequestId;
		private String serverFqdn = null;
		/**
		 * Remains 0 when setServerPort is never called.
		 */
		private int serverPort = 0;
		private String serverUrlPath = null;
		private String checkInUrlPath = null;
		private String urlQueryParams = null;
		private String managedAppleId = null;
		
		/**
		 * Each call makes a new object from the builder's current values, so one builder can
		 * produce several objects.
		 */
		public AppleMdmProfileDetail build() {
	        return new AppleMdmProfileDetail(this);
	    }
		
		public Builder(long enrollmentRequestId) {
            this.enrollmentRequestId = enrollmentRequestId;
        }
		
		public Builder setServerFqdn(String serverFqdn) {
		    this.serverFqdn = serverFqdn;
		    return this;
		}
		
		public Builder setServerPort(int serverPort) {
		    this.serverPort = serverPort;
		    return this;
		}
		
		public Builder setServerUrlPath(String serverUrlPath) {
		    this.serverUrlPath = serverUrlPath;
		    return this;
		}
		
		public Builder setCheckInUrlPath(String checkInUrlPath) {
		    this.checkInUrlPath = checkInUrlPath;
		    return this;
		}
		
		public Builder setUrlQueryParams(String urlQueryParams) {
		    this.urlQueryParams = urlQueryParams;
		    return this;
		}
		
		public Builder setManagedAppleId(String managedAppleId) {
		    this.managedAppleId = managedAppleId;
		    return this;
		}

	    /**
	     * These getters are how the outer constructor reads the builder's values.
	     */
	    public long getEnrollmentRequestId() {
            return enrollmentRequestId;
        }

        public String getServerFqdn() {
            return serverFqdn;
        }

        public int getServerPort() {
            return serverPort;
        }

        public String getServerUrlPath() {
            return serverUrlPath;
        }

        public String getCheckInUrlPath() {
            return checkInUrlPath;
        }

        public String getUrlQueryParams() {
            return urlQueryParams;
        }

        public String getManagedAppleId() {
            return managedAppleId;
        }
	}
}
