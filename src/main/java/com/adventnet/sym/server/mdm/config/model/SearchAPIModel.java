/*
 * Adds an id and an include list to the paging fields of Pagination; include starts null here,
 * unlike the empty list in ProfileSearch.
 */
package com.adventnet.sym.server.mdm.config.model;

import com.me.dmj.core.paging.model.Pagination;

import java.util.List;

public class SearchAPIModel extends Pagination {

    private Long id;
    private List include;



    public Long getId(){
        return id;
    }

    public void setId(Long id){
        this.id= id;
    }

    public List getInclude(){
        return include;
    }

    public void setInclude(List include ){
        this.include = include;
    }

}
