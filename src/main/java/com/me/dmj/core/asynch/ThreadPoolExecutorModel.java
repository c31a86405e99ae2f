package com.me.dmj.core.asynch;

/**
 * The pool a task runs in: the shared dynamic pool (threads made as needed and dropped when idle) or a
 * fixed one of poolSize threads.
 */
public class ThreadPoolExecutorModel {

    private final boolean dynamicUse;
    private final int poolSize;

    private ThreadPoolExecutorModel(Builder builder) {
        this.dynamicUse = builder.dynamicUse;
        this.poolSize = builder.poolSize;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean isDynamicUse() {
        return dynamicUse;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public static class Builder {
        private boolean dynamicUse;
        private int poolSize = Runtime.getRuntime().availableProcessors();

        public Builder setDynamicUse(boolean dynamicUse) {
            this.dynamicUse = dynamicUse;
            return this;
        }

        public Builder setPoolSize(int poolSize) {
            this.poolSize = poolSize;
            return this;
        }

        public ThreadPoolExecutorModel build() {
            return new ThreadPoolExecutorModel(this);
        }
    }
}
