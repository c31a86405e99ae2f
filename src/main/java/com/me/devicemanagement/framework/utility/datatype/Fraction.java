/*
 * Exact rational number stored as a long numerator and denominator. Results are built by the
 * constructors, which divide both parts by NumberUtils.gcd. Doubles are turned into fractions by
 * scaling with a decimal count and rounding. Arithmetic returns new instances. Every comparison
 * subtracts and tests the sign of the result's numerator, which works because the two-long
 * constructor keeps the denominator positive.
 */
package com.me.devicemanagement.framework.utility.datatype;

import com.me.devicemanagement.framework.utility.number.NumberUtils;

public class Fraction extends Number {

    /**
     * Default scale for doubles: a double is multiplied by this and rounded, so 0.125 becomes 1250
     * over 10000 before reduction.
     */
    public final static int DEFAULT_DECIMAL_COUNT = 10000;
    private final long numerator;
    private final long denominator;
    /**
     * Used only by roundOff to rebuild its result. Arithmetic results go through the two-long
     * constructor and get the default.
     */
    private final long decimalCount;

    /**
     * The fields are final, so this one instance can be shared.
     */
    public static final Fraction ZERO = new Fraction(0);


    public Fraction(long number) {
        this.numerator = number;
        this.denominator = 1;
        this.decimalCount = DEFAULT_DECIMAL_COUNT;
    }


    public Fraction(long numerator, long denominator) {
        long gcd = NumberUtils.gcd(numerator, denominator);
        long n = numerator / gcd;
        long d = denominator / gcd;
        // Moves any minus sign onto the numerator so the denominator stays positive. isPositive
        // and isNegative look only at the numerator and need this: 1/-2 becomes -1/2.
        if (d < 0) { n = -n; d = -d; }
        this.numerator = n;
        this.denominator = d;
        this.decimalCount = DEFAULT_DECIMAL_COUNT;
    }
    public Fraction(double number,long decimalCount){
        // Precision is limited by the scale: 0.333 with 100 rounds to 33, giving 33/100. The sign
        // is not normalised here the way it is in the two-long constructor.
        long lNumber =Math.round(number*decimalCount);
        long gcd = NumberUtils.gcd(lNumber, decimalCount);
        this.numerator = lNumber / gcd;
        this.denominator = decimalCount / gcd;
        this.decimalCount = decimalCount;
    }
    public Fraction add(Fraction fraction){
        // Cross-multiplies: 1/2 + 1/3 = (1*3 + 2*1)/(2*3) = 5/6. The long products wrap on
        // overflow without error.
        return new Fraction(
                numerator*fraction.denominator + denominator*fraction.numerator,
                denominator*fraction.denominator
        );
    }
    public Fraction add(long num){
        return add(new Fraction(num));
    }
    public Fraction add(double num,int decimalCount){
        return add(new Fraction(num,decimalCount));
    }
    public Fraction add(double num){
        return add(num,DEFAULT_DECIMAL_COUNT);
    }
    public Fraction sub(Fraction fraction){
        return new Fraction(
                numerator*fraction.denominator - denominator*fraction.numerator,
                denominator*fraction.denominator
        );
    }
    public Fraction sub(long num){
        return sub(new Fraction(num));
    }
    public Fraction sub(double num,int decimalCount){
        return sub(new Fraction(num,decimalCount));
    }
    public Fraction sub(double num){
        return sub(num,DEFAULT_DECIMAL_COUNT);
    }
    public Fraction multiply(Fraction fraction){
        return new Fraction(
                numerator*fraction.numerator,
                denominator*fraction.denominator
        );
    }
    public Fraction multiply(long num){
        return multiply(new Fraction(num));
    }
    public Fraction multiply(double num,int decimalCount){
        return multiply(new Fraction(num,decimalCount));
    }
    public Fraction multiply(double num){
        return multiply(num,DEFAULT_DECIMAL_COUNT);
    }
    public Fraction divide(Fraction fraction){
        // Multiplies by the flipped argument: (1/2) / (3/4) = 4/6 before reduction.
        return new Fraction(
                numerator*fraction.denominator,
                denominator*fraction.numerator
        );
    }
    public Fraction divide(long num){
        return divide(new Fraction(num));
    }
    public Fraction divide(double num,int decimalCount){
        return divide(new Fraction(num,decimalCount));
    }
    public Fraction divide(double num){
        return divide(num,DEFAULT_DECIMAL_COUNT);
    }
    public Fraction reciprocal(){
        // Swaps the parts, so the constructor moves a negative sign back onto the numerator.
        return new Fraction(denominator,numerator);
    }
    public Fraction clone(Fraction fraction){
        // Copies the argument, not this. The copy's decimalCount resets to the default.
        return new Fraction(fraction.numerator, fraction.denominator);
    }
    @Override
    public int intValue() {
        // Long division truncates toward zero: -7/2 gives -3.
        return (int) (numerator/denominator);
    }

    @Override
    public long longValue() {
        return numerator/denominator;
    }

    @Override
    public float floatValue() {
        return (1.0f * numerator) / denominator;
    }
    public float floatValue(int decimalCount){
        // Truncates rather than rounds: 2/3 with 100 gives 66.66…, cut to 66, then 0.66.
        return (1.0f*(long)(floatValue()*decimalCount))/decimalCount;
    }
    @Override
    public double doubleValue() {
        return (1.0 * numerator) / denominator;
    }
    public boolean isPositive(){
        return numerator>0;
    }
    public boolean isNegative(){
        return numerator<0;
    }
    public boolean isZero(){
        return numerator==0;
    }
    public boolean isEqual(Fraction fraction){
        // Subtraction makes the test exact even for forms that differ, such as 1/2 against 2/4: (4
        // - 4)/8 is zero.
        Fraction sub=sub(fraction);
        return sub.isZero();
    }
    public boolean isEqual(long num){
        return isEqual(new Fraction(num));
    }
    public boolean isEqual(double num,int decimalCount){
        return isEqual(new Fraction(num,decimalCount));
    }
    public boolean isEqual(double num){
        return isEqual(new Fraction(num,DEFAULT_DECIMAL_COUNT));
    }
    public boolean greaterThan(Fraction fraction){
        Fraction sub=sub(fraction);
        return sub.isPositive();
    }
    public boolean greaterThan(long num){
        return greaterThan(new Fraction(num));
    }
    public boolean greaterThan(double num,int decimalCount){
        return greaterThan(new Fraction(num,decimalCount));
    }
    public boolean greaterThan(double num){
        return greaterThan(num,DEFAULT_DECIMAL_COUNT);
    }
    public boolean lessThan(Fraction fraction){
        Fraction sub=sub(fraction);
        return sub.isNegative();
    }
    public boolean lessThan(long num){
        return lessThan(new Fraction(num));
    }
    public boolean lessThan(double num,int decimalCount){
        return lessThan(new Fraction(num,decimalCount));
    }
    public boolean lessThan(double num){
        return lessThan(num,DEFAULT_DECIMAL_COUNT);
    }
    public boolean greaterThanOrEqual(Fraction fraction){
        Fraction sub=sub(fraction);
        return sub.isPositive() || sub.isZero();
    }
    public boolean greaterThanOrEqual(long num){
        return greaterThanOrEqual(new Fraction(num));
    }
    public boolean greaterThanOrEqual(double num,int decimalCount){
        return greaterThanOrEqual(new Fraction(num,decimalCount));
    }
    public boolean greaterThanOrEqual(double num){
        return greaterThanOrEqual(num,DEFAULT_DECIMAL_COUNT);
    }
    public boolean lessThanOrEqual(Fraction fraction){
        Fraction sub=sub(fraction);
        return sub.isNegative() || sub.isZero();
    }
    public boolean lessThanOrEqual(long num){
        return lessThanOrEqual(new Fraction(num));
    }
    public boolean lessThanOrEqual(double num,int decimalCount){
        return lessThanOrEqual(new Fraction(num,decimalCount));
    }
    public boolean lessThanOrEqual(double num){
        return lessThanOrEqual(num,DEFAULT_DECIMAL_COUNT);
    }
    public static Fraction parse(String text,long decimalCount){
        // Goes through a double, so text with more decimals than the scale is rounded: "0.12345"
        // at 10000 becomes 1235/10000 before reduction.
        return new Fraction(Double.parseDouble(text),decimalCount);
    }
    public static Fraction parse(String text){
        return parse(text,DEFAULT_DECIMAL_COUNT);
    }
    public boolean hasDecimalPart(){
        // Relies on the constructor's reduction, so 4/2 stored as 2/1 reports no decimal part.
        return denominator!=1;
    }
    public Fraction roundOff(long nearMultipleOf)
    {
        // Rounds in double arithmetic: 37 with multiple 5 gives 37/5 = 7.4, rounded to 7, times 5
        // = 35. The result is rebuilt with this fraction's decimalCount.
        return new Fraction((double)(Math.round(doubleValue()/nearMultipleOf)*nearMultipleOf),decimalCount);
    }
    @Override
    public String toString(){
        // Shown as a float, so long numerators or denominators lose digits in the text.
        return ""+floatValue();
    }
    @Override
    public boolean equals(Object o){
        if(!(o instanceof Fraction)) return false;
        // Equality by value through isEqual, not by field-by-field comparison.
        return isEqual(((Fraction)o));
    }
    @Override
    public int hashCode(){
        // Uses the stored parts, so it matches equals only when equal values were reduced to the
        // same numerator and denominator.
        return 31 * Long.valueOf(numerator).hashCode() + Long.valueOf(denominator).hashCode();
    }
}
