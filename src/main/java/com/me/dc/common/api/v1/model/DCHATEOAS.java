/*
 * Holds a link object that Jackson maps to the JSON key "_links", and turns an instance into a
 * plain Map.
 */
package com.me.dc.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class DCHATEOAS {
  private DCHATEOASLink dcHateoasLinks;

  @JsonProperty("_links")
  public DCHATEOASLink getDcHateoasLinks() {
    return this.dcHateoasLinks;
  }
  
  @JsonProperty("_links")
  public void setDcHateoasLinks(DCHATEOASLink dcHateoasLinks) {
    this.dcHateoasLinks = dcHateoasLinks;
  }
  
  /**
   * Jackson converts the object as it would serialize it, so the Map's key is "_links"; each call
   * builds a new ObjectMapper.
   */
  public static Map getDCHateoasAsMAP(DCHATEOAS dchateoas) {
    ObjectMapper objectMapper = new ObjectMapper();
    return objectMapper.convertValue(dchateoas, Map.class);
  }
}
