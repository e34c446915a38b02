package com.inet.taskplanner.server.api.result;

import com.inet.annotations.PublicApi;

import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Interface for a Print result. This interface is the result of a job if the print flavor is demanded. The
 * implementation will have access to the printer dialog. Additionally, this is a {@link Printable} to provide for
 * standard implementation.
 */
@PublicApi
public interface PrintResult extends Result, Printable {

    /**
     * {@inheritDoc}
     *
     * This method does not have to be overridden, the implementation is completed by default.
     */
    @Override
    @Nonnull
    default List<ResultFlavor> getFlavors() {
        // Only PRINT is returned, so this result is not selected for FILE actions. A class that
        // implements both this and FileResult inherits two default getFlavors() methods, so it
        // must override getFlavors().
        return Arrays.asList( ResultFlavor.PRINT );
    }

    /**
     * Add some attributes to the print dialog.
     * 
     * @param printerJob the printer job
     * @param attributes the attributes
     */
    public void updateAttributes( @Nonnull PrinterJob printerJob, @Nonnull PrintRequestAttributeSet attributes );
}
