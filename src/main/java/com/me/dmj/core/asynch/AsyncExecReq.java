package com.me.dmj.core.asynch;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A piece of work handed to {@link ExecutionService}: {@link #processData()} runs in the pool the model
 * names, and {@link #getResult()} waits for its result (rethrowing its failure). With timed set the run's
 * start and end are kept for {@link ExecutionService#printSlowestTaskDetails}.
 */
public abstract class AsyncExecReq<T> implements Callable<T> {

    private final ThreadPoolExecutorModel executorModel;
    private final boolean timed;
    private String requestTrace;
    private volatile Future<T> future;
    private volatile long startTime;
    private volatile long endTime;

    protected AsyncExecReq(ThreadPoolExecutorModel executorModel, boolean timed) {
        this.executorModel = executorModel;
        this.timed = timed;
    }

    public abstract T processData() throws Exception;

    /**
     * Whether the run carries the caller's organisation; false unless a task says otherwise.
     */
    public Boolean isSetOrg() {
        return false;
    }

    @Override
    public final T call() throws Exception {
        startTime = System.currentTimeMillis();
        try {
            return processData();
        } finally {
            endTime = System.currentTimeMillis();
        }
    }

    public T getResult() throws Exception {
        if (future == null) {
            throw new IllegalStateException("Task not submitted: " + requestTrace);
        }
        try {
            return future.get();
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw ex;
        }
    }

    void setFuture(Future<T> future) {
        this.future = future;
    }

    public ThreadPoolExecutorModel getExecutorModel() {
        return executorModel;
    }

    public boolean isTimed() {
        return timed;
    }

    /**
     * Run time in ms; -1 until the run ends.
     */
    public long getDuration() {
        return endTime == 0 ? -1 : endTime - startTime;
    }

    public String getRequestTrace() {
        return requestTrace;
    }

    public void setRequestTrace(String requestTrace) {
        this.requestTrace = requestTrace;
    }
}
