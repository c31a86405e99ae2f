package com.me.dmj.core.paging.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The links of a paged answer: the request URI with the skip-token of the next and of the previous page;
 * a link is left out where there is no such page.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PagingResponse {

    @JsonProperty("next")
    private String next;
    @JsonProperty("previous")
    private String previous;

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public String getPrevious() {
        return previous;
    }

    public void setPrevious(String previous) {
        this.previous = previous;
    }
}
