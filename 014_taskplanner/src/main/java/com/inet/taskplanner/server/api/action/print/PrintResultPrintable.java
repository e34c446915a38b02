/*
 * Printable that prints a list of print results one after another as a single page sequence. It
 * holds the result being printed and a page offset that turns the job's page index into that
 * result's local page index. When a result reports no such page, it moves to the next result. The
 * constructor takes the first result, so the list must not be empty.
 */
package com.inet.taskplanner.server.api.action.print;

import com.inet.taskplanner.server.api.result.PrintResult;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.List;

/**
 * Combines multiple print results into one printable.
 *
 */
class PrintResultPrintable implements Printable
{
    private final List<PrintResult> results;

    private Printable currentPrintable;

    /**
     * Index of the next result to switch to, not of the current one.
     */
    private int resultIndex;

    /**
     * Global page index at which the current result started.
     */
    private int pageOffset;

    /**
     * Create a new instance
     * 
     * @param printResults the results
     */
    PrintResultPrintable( List<PrintResult> printResults )
    {
        results = printResults;
        currentPrintable = printResults.get( resultIndex++ );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int print( Graphics graphics, PageFormat pageFormat, int pageIndex ) throws PrinterException
    {
        if( currentPrintable == null )
        {
            return Printable.NO_SUCH_PAGE;
        }
        // For example, if the first result has 3 pages, page index 3 gives local page 3, which
        // returns NO_SUCH_PAGE. The offset then becomes 3 and the second result prints its page 0.
        // Page index 4 then maps to its page 1.
        if( currentPrintable.print( graphics, pageFormat, pageIndex - pageOffset ) == Printable.NO_SUCH_PAGE )
        {
            // Once no result is left, the printable is cleared, so every later call ends the job
            // at the check above.
            if( resultIndex >= results.size() )
            {
                currentPrintable = null;
                return Printable.NO_SUCH_PAGE;
            }
            currentPrintable = results.get( resultIndex++ );
            pageOffset = pageIndex;
            return currentPrintable.print( graphics, pageFormat, 0 );
        }
        return Printable.PAGE_EXISTS;
    }

}
