/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.id;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * A globally unique id. New ids are 128 random bits written in base 36; valueOf reads back any id made of letters,
 * digits, '_' and '-' (fixed ids such as those of system accounts are written so).
 */
public final class GUID implements Serializable, Comparable<GUID> {

    private static final long serialVersionUID = 1L;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String value;

    private GUID( String value ) {
        this.value = value;
    }

    public static GUID valueOf(String value) {
        if( value == null || !value.matches( "[A-Za-z0-9_-]+" ) ) {
            throw new IllegalArgumentException( "not a GUID: " + value );
        }
        return new GUID( value );
    }

    public static GUID generateNew() {
        return new GUID( new BigInteger( 128, RANDOM ).toString( 36 ) );
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof GUID && ((GUID)obj).value.equals( value );
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public int compareTo( GUID other ) {
        return value.compareTo( other.value );
    }
}
