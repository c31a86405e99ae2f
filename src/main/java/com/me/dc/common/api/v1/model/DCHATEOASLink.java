package com.me.dc.common.api.v1.model;

import java.util.Map;

/**
 * A link a DC API answer carries (see DCHATEOAS): where it points, how it relates to the answer,
 * the HTTP method to call it with and the headers to send.
 */
public class DCHATEOASLink {

    private String href;
    private String rel;
    private String type;
    private Map header;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map getHeader() {
        return header;
    }

    public void setHeader(Map header) {
        this.header = header;
    }
}
