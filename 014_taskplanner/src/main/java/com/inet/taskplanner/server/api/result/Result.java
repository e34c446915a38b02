package com.inet.taskplanner.server.api.result;

import com.inet.annotations.PublicApi;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * This is the top level interface representing any type of results that can be generated from jobs. If you need to
 * create a result component you can simply extend this interface directly for new types. In case there are already
 * existing results that provide the same information, you can use {@link #supportsFlavor(ResultFlavor)} and
 * {@link #getFlavors()} method to query the flavor of this result.
 * 
 * @see ResultFlavor
 */
@PublicApi
public interface Result {

    /**
     * Get the supported flavors for this {@link Result}. This information can be used by implementators of actions
     * working on the results of a job
     * 
     * @return list of flavors provided by this result. Must never be <code>null</code>.
     */
    @Nonnull
    public List<ResultFlavor> getFlavors();

    /**
     * Checks whether the provided flavor ({@link ResultFlavor}) is supported by this result. This method checks via
     * List.contains(...)
     * 
     * @param flavor the flavor to check
     * @return {@code true} if the flavor is supported, {@code false} otherwise
     */
    public default boolean supportsFlavor( ResultFlavor flavor ) {
        // Throws a NullPointerException if getFlavors() returns null, which the contract forbids.
        return getFlavors().contains( flavor );
    }

    /**
     * Checks whether at least one of the provided flavors is supported by this result
     * 
     * @param flavors list of flavors
     * @return {@code true} if the flavor is supported, {@code false} otherwise
     */
    public default boolean supportsOneFlavorOf( List<ResultFlavor> flavors ) {
        // Returns false if either list is empty. For example, a result with FILE checked against
        // TEXT and FILE returns true on the first match.
        for( ResultFlavor flavor : getFlavors() ) {
            if( flavors.contains( flavor ) ) {
                return true;
            }
        }
        // None of this result's flavors is in the given list.
        return false;
    }

    /**
     * Cleans up any resources driven by this result. For example, it is possible this method deletes all uploaded or
     * temporarily stored files.
     * 
     * @throws Exception An error while cleanup occurs.
     */
    public void cleanup() throws Exception;
}
