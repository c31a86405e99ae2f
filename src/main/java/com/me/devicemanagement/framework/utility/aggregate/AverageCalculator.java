/*
 * Keeps a running mean of added doubles and caches it until the next add clears the cache.
 */
package com.me.devicemanagement.framework.utility.aggregate;

public class AverageCalculator{

    private double sum;
    private int count;

    private Double average = null;

    public AverageCalculator add(double t){
        sum+=t;
        count++;
        average=null;
        return this;
    }

    public double getResult(){
        if(average!=null){
            return average;
        } else {
            // With nothing added, count is 0 and 0.0/0 gives NaN, which is then cached.
            return average=sum/count;
        }
    }
}
