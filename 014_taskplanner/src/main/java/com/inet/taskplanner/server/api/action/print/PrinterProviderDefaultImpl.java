/*
 * Lists the system's print services through javax.print and keeps the list cached, refreshing it
 * in the background. Each availablePrinters call queues a fresh lookup on the common ForkJoinPool
 * and returns the list from the last finished lookup; this includes the call in the static
 * initializer and every getPrinterForName lookup. Callers may see an empty list until the first
 * lookup completes, and a newly added printer appears only on a later call.
 */
package com.inet.taskplanner.server.api.action.print;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Provider for available printers. Is supplied to the PrintResultActionFactory with the init method.
 */
@InternalApi
public class PrinterProviderDefaultImpl implements PrinterProvider
{
    /**
     * Replaced as a whole by the background lookup, and volatile so callers see the new list.
     */
    private static volatile List<PrinterDescription> printers = Collections.emptyList();

    /**
     * Starts an asynchronous update of the available printer list.
     */
    static
    {
        new PrinterProviderDefaultImpl().availablePrinters();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<PrinterDescription> availablePrinters()
    {
        ForkJoinPool.commonPool().execute( () -> {
            List<PrinterDescription> newPrinterList = new ArrayList<>();
            for( PrintService printService : PrintServiceLookup.lookupPrintServices( null, null ) )
            {
                newPrinterList.add( new PrinterDescription( printService ) );
            }
            printers = newPrinterList;
        } );
        // Returns the list as it stood before the lookup queued above has run.
        return printers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrinterDescription getPrinterForName( String printer )
    {
        // Matches the exact service name, and each lookup also starts a refresh.
        Optional<PrinterDescription> printerDescriptor = availablePrinters().stream().filter(
                                                                                             f -> f.getService().getName().equals( printer ) )
                .findFirst();
        return printerDescriptor.isPresent() ? printerDescriptor.get() : null;
    }
}
