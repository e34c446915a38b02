package com.inet.samples.formula;

import com.inet.report.formula.UserDefinedFunction;

/**
 * User defined formula functions: each public method is a function that a report formula can call by its name.
 */
public class FormulaSample implements UserDefinedFunction {

    /**
     * Returns the text with its characters in reverse order, e.g. reverse("abc") gives "cba".
     */
    public String reverse( String text ) {
        return new StringBuilder( text ).reverse().toString();
    }

    /**
     * Returns how many percent part is of whole, e.g. percent(1, 4) gives 25.
     */
    public double percent( double part, double whole ) {
        return part * 100 / whole;
    }
}
