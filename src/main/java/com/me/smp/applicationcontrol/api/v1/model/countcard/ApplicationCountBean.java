package com.me.smp.applicationcontrol.api.v1.model.countcard;

/**
 * The number of applications of a count card, split by kind: products, file hashes and store apps;
 * the total is their sum.
 */
public class ApplicationCountBean {

    private Integer productCount = 0;
    private Integer fileHashCount = 0;
    private Integer storeAppCount = 0;

    public ApplicationCountBean(Integer productCount, Integer fileHashCount, Integer storeAppCount) {
        this.productCount = productCount;
        this.fileHashCount = fileHashCount;
        this.storeAppCount = storeAppCount;
    }

    public Integer getProductCount() {
        return productCount;
    }

    public Integer getFileHashCount() {
        return fileHashCount;
    }

    public Integer getStoreAppCount() {
        return storeAppCount;
    }

    public Integer getTotalCount() {
        return productCount + fileHashCount + storeAppCount;
    }
}
