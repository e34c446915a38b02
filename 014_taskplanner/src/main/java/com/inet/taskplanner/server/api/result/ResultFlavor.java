package com.inet.taskplanner.server.api.result;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.taskplanner.TaskPlannerServerPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * User can add and the extensions have predefined values. The label have a default based on the resource
 * "flavor.xxxx" or call with a function to translate.
 */
@JsonData
@PublicApi
public final class ResultFlavor {

    /**
     * A function that translate the ResultFlavor into the UI
     */
    @FunctionalInterface
    @PublicApi
    public static interface FlavorLabel {

        /**
         * The label to translate a flavor.
         * 
         * @return the label for the UI
         */
        String label();
    }

    /**
     * This must be declared before the constants below. Static fields are initialized in textual
     * order, so moving it lower would leave it null when create() runs.
     */
    private static final List<ResultFlavor> ENUM = new ArrayList<>();

    /**
     * Each constant is registered in ENUM during class initialization, so valueOf() resolves it by
     * key.
     */
    public static final ResultFlavor NONE = create( "NONE" );

    /**
     * Data for a {@link FileResult}. 
     */
    public static final ResultFlavor FILE = create( "FILE" );

    /**
     * This flavor used for results that have string or text data.
     */
    public static final ResultFlavor TEXT = create( "TEXT" );
    
    /**
     * Print results.
     */
    public static final ResultFlavor PRINT = create( "PRINT" );

    private final String key;
    private FlavorLabel labelFunction;

    private ResultFlavor( @Nonnull String key, FlavorLabel labelFunction ) {
        this.key = key;
        this.labelFunction = labelFunction;
    }

    /**
     * Create a new flavor value.
     * 
     * @param key the java key (internal key to compare), also used in the record. e.g. TP_CSV_FILE
     * @param labelFunction the function to query labels for the UI. Optional, can be null. Will be checked with query
     *            {@link #getLabel()}.
     * @return a new object
     */
    public static ResultFlavor create( @Nonnull String key, FlavorLabel labelFunction ) {
        // @Nonnull is not enforced at runtime, so null is rejected explicitly.
        if( key == null ) {
            throw new IllegalArgumentException( "key must not be null" );
        }
        ResultFlavor result = new ResultFlavor( key, labelFunction );
        if( ENUM.stream().anyMatch( value -> value.getKey().equals( key ) ) ) {
            throw new IllegalArgumentException( String.format( "A ResultFlavor '%s' already exists!", key ) );
        }
        // Every created flavor becomes resolvable by valueOf() and is listed by values().
        ENUM.add( result );
        return result;
    }

    /**
     * Create a new flavor value
     * 
     * @param key the java key (internal key to compare), also used in the record. e.g. TP_CSV_FILE. The translation can
     *            be defined in the resources file like {@code flavor.TP_CSV_FILE = CSV-File}.
     * @return a new object
     */
    public static ResultFlavor create( @Nonnull String key ) {
        return create( key, null );
    }

    /**
     * Get the key of this flavor.
     *
     * @return the key
     */
    @Nonnull
    public String getKey() {
        return key;
    }

    /**
     * Get a value based on a key
     * 
     * @param key the key e.g. from the json object
     * @return the value
     */
    public static ResultFlavor valueOf( String key ) {
        // Returns the first registered flavor with a matching key. An unknown key throws
        // IllegalArgumentException instead of returning null.
        return ENUM.stream().filter( value -> value.getKey().equals( key ) ).findFirst().orElseThrow( () -> {
            return new IllegalArgumentException( "No ResultFlavor found for key " + key );
        } );
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return key;
    }

    /**
     * Returns displayable value for the UI. 
     * 
     * @return the label for the UI
     */
    public String getLabel() {
        // A label function takes precedence. Otherwise the label comes from the resource "flavor."
        // plus the key, for example "flavor.TP_CSV_FILE".
        if( labelFunction != null ) {
            return labelFunction.label();
        }
        return TaskPlannerServerPlugin.MSG.getMsg( "flavor." + key );
    }

    /**
     * Return a complete list of all values.
     * 
     * @return a copy of the internal list of all values
     */
    public static Collection<ResultFlavor> values() {
        // Returns a copy, so callers cannot add to or remove from the registry.
        return new ArrayList<>( ENUM );
    }
}
