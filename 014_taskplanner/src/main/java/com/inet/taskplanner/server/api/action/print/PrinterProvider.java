package com.inet.taskplanner.server.api.action.print;

import com.inet.annotations.InternalApi;

import java.util.List;

/**
 * Provider for available printers.
 */
@InternalApi
public interface PrinterProvider
{
    /**
     * Get the list of all available printer.
     * 
     * @return printer list
     */
    List<PrinterDescription> availablePrinters();

    /**
     * Returns the printer desription that matches the given name. Return null if no printer could be found.
     * 
     * @param printer name of the searched print service
     * @return found print service or null
     */
    PrinterDescription getPrinterForName( String printer );
}
