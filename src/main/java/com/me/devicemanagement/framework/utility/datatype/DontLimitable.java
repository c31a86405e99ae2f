/*
 * Holds either a typed limit value or the marker "dont-limit", meaning no limit applies. Text is
 * parsed with a converter that runs only when the text is not the marker. The static convert
 * methods pick the converter by class: simple number, advanced number or Percentage_0_100. They
 * report bad input as NumberFormatException. Instances are mutable: setValue and setDontLimit
 * switch between the two states and keep the value null whenever the marker is set.
 */
package com.me.devicemanagement.framework.utility.datatype;

import com.me.devicemanagement.framework.utility.datatype.auto.AutoIncrement;
import com.me.devicemanagement.framework.utility.number.NumberUtils;
import com.me.devicemanagement.framework.utility.number.NumberX;
import com.me.devicemanagement.framework.utility.number.Positive;

import java.lang.reflect.Type;
import java.util.function.Function;

public class DontLimitable<WRAPPED_TYPE> {
    /**
     * When true, value is kept null.
     */
    private boolean isDontLimit;
    private WRAPPED_TYPE value;
    private static final String DONT_LIMIT_STR="dont-limit";
    /**
     * Calls isDontLimit(text) before anything else, so null text fails there with
     * NullPointerException. For marker text the converter is never called and value stays null.
     */
    public DontLimitable(String text,Function<String,WRAPPED_TYPE> converter){
        this.isDontLimit=isDontLimit(text);
        if(!isDontLimit){
            value=converter.apply(text);
        }
    }
    private DontLimitable(boolean isDontLimit,WRAPPED_TYPE value){
        this.isDontLimit=isDontLimit;
        this.value=value;
    }
    public static <WRAPPED_TYPE> DontLimitable<WRAPPED_TYPE> dont_limit(){
        return new DontLimitable<>(true,null);
    }
    public static DontLimitable<Positive<Integer>> positiveInteger(String text){
        // Unchecked cast: convertAdvanced returns a wildcard type, and Positive with Integer as
        // its inner class is assumed to give Positive<Integer>.
        return (DontLimitable<Positive<Integer>>)convertAdvanced(Positive.class,Integer.class,text);
    }
    public static DontLimitable<Percentage_0_100> percentage(String text){
        return (DontLimitable<Percentage_0_100>)convert(Percentage_0_100.class,text);
    }
    public static DontLimitable<Percentage_0_100> percentage(Percentage_0_100 percent){
        return new DontLimitable<>(false,percent);
    }
    public static boolean isDontLimit(String text){
        // Case-insensitive, so "DONT-LIMIT" and "Dont-Limit" both count as the marker.
        return text.equalsIgnoreCase(DONT_LIMIT_STR);
    }
    /**
     * Checks the class before looking at the text, so an unknown class throws even for marker
     * text. wrappedType is passed on only for advanced numbers.
     */
    public static DontLimitable<?> convert(Class<?> wrappedParameter, Type wrappedType,String value){
        if(NumberUtils.isSimpleNumber(wrappedParameter)){
            return new DontLimitable<>(value,(text)->{
                try {
                    return NumberUtils.toSimpleNumber(text,wrappedParameter);
                }catch (NumberFormatException ex){
                    // Rethrows with the offending text in the message, keeping the caller's catch
                    // type NumberFormatException.
                    throw new NumberFormatException("Not a simple number ["+text+"]. Message: "+ex.getMessage());
                }
            });
        }
        else if(NumberUtils.isAdvancedNumber(wrappedParameter)){
            return new DontLimitable<>(value,(text)->{
                try {
                    return NumberUtils.toAdvancedNumber(text,wrappedParameter,wrappedType);
                }catch (NumberFormatException ex){
                    throw new NumberFormatException("Not a advanced number ["+text+"]. Message: "+ex.getMessage());
                }
            });
        }
        else if(wrappedParameter.equals(Percentage_0_100.class)){
            return new DontLimitable<>(value,(text)->{
                try {
                    return new Percentage_0_100(text);
                }catch (IllegalArgumentException ex){
                    // The Percentage_0_100 constructor throws IllegalArgumentException for values
                    // outside 0–100, such as "150". Parse failures are NumberFormatException, a
                    // subclass, so both are reported here as NumberFormatException.
                    throw new NumberFormatException("Not a Percentage_0_100 ["+text+"]. Message: "+ex.getMessage());
                }
            });
        }
        else {
            throw new NumberFormatException("Unknown type "+wrappedParameter.getSimpleName());
        }
    }
    public static DontLimitable<?> convertAdvanced(Class<?> wrappedParameter,Class<?> innerParameter,String value){
        // Unlike convert, the type check runs inside the converter, so marker text with an
        // unsupported class still succeeds.
        return new DontLimitable<>(value,(text)->{
            if(NumberUtils.isAdvancedNumber(wrappedParameter)){
                try {
                    return NumberUtils.toAdvancedNumber(text,wrappedParameter,innerParameter);
                }catch (NumberFormatException ex){
                    throw new NumberFormatException("Not a advanced number ["+text+"]. Message: "+ex.getMessage());
                }
            }
            else {
                throw new NumberFormatException("Unknown Advanced type "+wrappedParameter.getSimpleName());
            }
        });
    }
    public static DontLimitable<?> convert(Class<?> wrappedParameter,String value){
        // No generic type is given, so an advanced number is converted with a null type argument.
        return convert(wrappedParameter,null,value);
    }
    public static boolean canConvert(Class<?> wrappedParameter,String value){
        try{
            // Any exception counts as "cannot convert", including NullPointerException from null
            // text. The parsed result is thrown away.
            convert(wrappedParameter,value);
        }catch (Exception igonored){
            return false;
        }
        return true;
    }
    public boolean isDontLimit(){
        return isDontLimit;
    }
    public WRAPPED_TYPE getValue(){
        // The isDontLimit check guarantees null in the marker state.
        return isDontLimit ? null : value;
    }
    public void setValue(WRAPPED_TYPE value){
        // Setting a value always leaves the marker state, even when the value is null.
        isDontLimit=false;
        this.value=value;
    }
    public void setDontLimit(){
        isDontLimit=true;
        value=null;
    }
    public Object ifDontLimit(Object value){
            // Returns the fallback only in the marker state; otherwise returns the held value.
            return isDontLimit() ? value : getValue();
        }
    @Override
    public String toString(){
        if(isDontLimit) return DONT_LIMIT_STR;
        return String.valueOf(value);
    }
    @Override
    public boolean equals(Object o){
        if(o==null) return false;
        else if(!(o instanceof DontLimitable)) return false;
        DontLimitable d= (DontLimitable)o;
        // Only value is compared, not the flag. Marker instances hold null, so any two of them are
        // equal.
        if(((DontLimitable) o).value==null && value==null){
            return true;
        }
        else if(((DontLimitable) o).value!=null && value!=null){
            return d.value.equals(value);
        }
        else return false;
    }
    @Override
    public int hashCode(){
        // Matches equals: null values, including every marker instance, hash to 0.
        return value==null ? 0 : value.hashCode();
    }

    @SafeVarargs
    public static <T> NumberX<Integer> count(DontLimitable<T>... dontLimitable){
        // Starts an AutoIncrement at 0 over the given instances with isDontLimit as the
        // per-instance test, and wraps the result in NumberX.
        return new NumberX<>(AutoIncrement.from(0)
                .over(dontLimitable)
                .on(DontLimitable::isDontLimit).get());
    }

}
