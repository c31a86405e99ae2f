/*
 * Mutable double accumulator whose operations apply in call order and return this for chaining.
 * Results follow IEEE double rules, so dividing by zero or inverting zero gives infinity or NaN
 * instead of an exception.
 */
package com.me.devicemanagement.framework.utility.aggregate;

public class Calculator {

    private double result;

    public Calculator(double initialValue){
        this.result=initialValue;
    }

    public Calculator(){
        this(0.0);
    }

    /**
     * Starts at the largest double so the first min(t) takes t: WITH_MAX().min(3).min(5) yields 3.
     */
    public static Calculator WITH_MAX(){
        return new Calculator(Double.MAX_VALUE);
    }


    /**
     * Seed for a running maximum: WITH_MIN().max(-2).max(-7) yields -2.
     */
    public static Calculator WITH_MIN(){
        // Double.MIN_VALUE is the smallest positive value, not the lowest one
        return new Calculator(-Double.MAX_VALUE);
    }

    public Calculator add(double t){
        result+=t;
        return this;
    }

    public Calculator sub(double t){
        result-=t;
        return this;
    }

    public Calculator mul(double t){
        result*=t;
        return this;
    }

    public Calculator div(double t){
        result/=t;
        return this;
    }

    public Calculator negate(){
        result=-1*result;
        return this;
    }

    public Calculator invert(){
        // Inverting 0.0 gives Infinity, and inverting -0.0 gives -Infinity.
        result=1/result;
        return this;
    }

    public Calculator max(double t){
            result = Math.max(result, t);
        return this;
    }

    public Calculator min(double t){
        result = Math.min(result, t);
        return this;
    }


    public double getResult(){
       return result;
    }

    @Override
    public String toString() {
        return String.valueOf(getResult());
    }
}
