/*
 * A JSON view of the product name, product version and health flag. It can only be built through
 * its nested Builder, and Jackson serializes the private fields through their @JsonProperty names,
 * since the class has no getters.
 */
package com.me.mdm.server.mtd.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SystemInfo {
    @JsonProperty(value = "product_name")
    private String productName;
    @JsonProperty(value = "product_version")
    private String productVersion;

    @JsonProperty(value = "healthy")
    private boolean healthy;

    public static class Builder{
        private String productName;
        private String productVersion;
        /**
         * Stays false unless status(true) is called before build(), so a builder used without
         * status() reports unhealthy.
         */
        private boolean healthy = false;
        public Builder (String productName,String productVersion){
            this.productName = productName;
            this.productVersion = productVersion;
        }

        public Builder status(boolean value) {
            healthy = value;
            return this;
        }

        public SystemInfo build(){
            return new SystemInfo(this);
        }

    }

    /**
     * Private, so every instance comes from Builder.build(), which copies the three builder fields
     * as they stand at that call.
     */
    private SystemInfo(Builder builder){
        this.productName = builder.productName;
        this.productVersion = builder.productVersion;
        this.healthy = builder.healthy;
    }
}
