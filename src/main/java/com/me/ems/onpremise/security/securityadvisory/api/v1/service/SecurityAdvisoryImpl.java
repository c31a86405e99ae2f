/*
 * Concrete, empty subclass that makes the SecurityAdvisoryHandler behavior instantiable.
 */
package com.me.ems.onpremise.security.securityadvisory.api.v1.service;

public class SecurityAdvisoryImpl extends SecurityAdvisoryHandler {

}
