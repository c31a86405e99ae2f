/*
 * Percentage kept within 0 to 100 inclusive, backed by a Fraction. Every write goes through
 * set(Fraction), which throws IllegalArgumentException for null or out-of-range values and leaves
 * the old value in place. Arithmetic methods change this object and return it for chaining.
 * getPercent, getPercents and invert return new objects.
 */
package com.me.devicemanagement.framework.utility.datatype;

import com.me.devicemanagement.framework.utility.anno.NotNull;

public class Percentage_0_100  {
    /**
     * Fraction is immutable, so copies made by cloneIt can share it.
     */
    private Fraction value;

    /**
     * A new instance on each call, because callers may change it with add or sub.
     */
    public static Percentage_0_100 ZERO()
    {
        return new Percentage_0_100(Fraction.ZERO);
    }

    public static Percentage_0_100 CENT()
    {
        return new Percentage_0_100(new Fraction(100));
    }

    public Percentage_0_100(Fraction value)
    {
        set(value);
    }
    public Percentage_0_100(long value)
    {
        set(value);
    }

    public Percentage_0_100(double value)
    {
        // Keeps two decimals: 12.345 times 100 is 1234.5, which rounds to 1235, giving 1235/100.
        this(new Fraction(value,100));
    }

    public Percentage_0_100(String value)
    {
        this(Fraction.parse(value,100));
    }

    public Fraction get()
    {
        return value;
    }

    public void set(Fraction value)
    {
        // Both ends are allowed: 0 and 100 pass, while 100.01 or -1 throw.
        if(value==null || value.greaterThan(100) || value.lessThan(0))
        {
            throw new IllegalArgumentException("Invalid Value ["+value+"]. Value should be between 0 and 100");
        }
        else
        {
            this.value=value;
        }
    }

    public void set(long value)
    {
        set(new Fraction(value));
    }


    public Percentage_0_100 getPercent(@NotNull Percentage_0_100 percent)
    {
        // Takes a percent of a percent: 50 of 40 is 50 * 40 / 100 = 20. The product stays in
        // range, so this never throws for valid inputs.
        return new Percentage_0_100(value.multiply(percent.value).divide(100));
    }

    public Percentage_0_100 getPercents(@NotNull Percentage_0_100... percents)
    {
        if(percents.length==0)
        {
            // With no percents, the result is ZERO rather than this value.
            return ZERO();
        }
        else
        {
            // Starts from a copy. Each step returns a new object, so this instance stays
            // unchanged: 80 then 50 then 50 gives 20.
            Percentage_0_100 res=cloneIt();
            for(Percentage_0_100 percent:percents)
            {
                res=res.getPercent(percent);
            }
            return res;
        }
    }

    public Percentage_0_100 add(Fraction value)
    {
        set(this.value.add(value));
        // Returns this for chaining. If the sum leaves 0–100, set throws and the value is left
        // unchanged.
        return this;
    }

    public Percentage_0_100 add(long value)
    {
        return add(new Fraction(value));
    }

    public Percentage_0_100 add(double value)
    {
        // Doubles are scaled by 5, so only multiples of 0.2 survive exactly: 0.3 times 5 is 1.5,
        // which rounds to 2, giving 2/5 = 0.4.
        return add(new Fraction(value,5));
    }

    public Percentage_0_100 sub(Fraction value)
    {
        set(this.value.sub(value));
        return this;
    }

    public Percentage_0_100 add(Percentage_0_100 percent)
    {
        return add(percent.value);
    }

    public Percentage_0_100 sub(Percentage_0_100 percent)
    {
        return sub(percent.value);
    }

    public Percentage_0_100 multiply(Fraction value)
    {
        set(this.value.multiply(value));
        return this;
    }

    public Percentage_0_100 multiply(long value)
    {
        return multiply(new Fraction(value));
    }

    public Percentage_0_100 multiply(double value)
    {
        return multiply(new Fraction(value,5));
    }

    public Percentage_0_100 multiply(Percentage_0_100 percent)
    {
        return multiply(percent.value);
    }

    public Percentage_0_100 divide(Fraction value)
    {
        set(this.value.divide(value));
        return this;
    }

    public Percentage_0_100 divide(long value)
    {
        return divide(new Fraction(value));
    }

    public Percentage_0_100 divide(double value)
    {
        return divide(new Fraction(value,5));
    }

    public Percentage_0_100 divide(Percentage_0_100 percent)
    {
        return divide(percent.value);
    }

    public Percentage_0_100 invert()
    {
        // Subtracts from a fresh 100, so this object is untouched: 30 gives 70.
        return CENT().sub(this);
    }
    public boolean lessThan(Percentage_0_100 percent)
    {
        return value.lessThan(percent.value);
    }
    public boolean lessThanOrEqual(Percentage_0_100 percent)
    {
        return value.lessThanOrEqual(percent.value);
    }
    public boolean greaterThan(Percentage_0_100 percent)
    {
        return value.greaterThan(percent.value);
    }
    public boolean greaterThanOrEqual(Percentage_0_100 percent)
    {
        return value.greaterThanOrEqual(percent.value);
    }
    public void roundOff(long nearMultipleOf)
    {
        set(value.roundOff(nearMultipleOf));
    }
    public Percentage_0_100 max(Percentage_0_100 compare)
    {
        if(greaterThan(compare))
        {
            // On a tie the argument is returned, not this.
            return this;
        }
        return compare;
    }
    public Percentage_0_100 min(Percentage_0_100 compare)
    {
        if(lessThan(compare))
        {
            return this;
        }
        return compare;
    }
    public boolean is100()
    {
        // Exact check through Fraction.isEqual, so 99.999 is not 100.
        return value.isEqual(100);
    }
    public Percentage_0_100 cloneIt()
    {
        // Creates a separate object over the same Fraction, so later arithmetic on one does not
        // change the other.
        return new Percentage_0_100(value);
    }
    @Override
    public String toString()
    {
        return value.toString();
    }
    @Override
    public boolean equals(Object o)
    {
        if(!(o instanceof Percentage_0_100))
        {
            return false;
        }
        // Delegates to Fraction.equals, which compares by value.
        return value.equals(((Percentage_0_100) o).value);
    }
    @Override
    public int hashCode()
    {
        return value.hashCode();
    }
}
