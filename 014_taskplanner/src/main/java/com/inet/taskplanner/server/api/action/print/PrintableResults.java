/*
 * Chains several PrintResults into one Printable so that a single PrinterJob prints them back to
 * back. Page indexes from the job are forwarded to the current result minus pageOffset. When that
 * result reports no such page, printing moves to the next result, starting at its page 0. The list
 * must not be empty, because the constructor takes the first element.
 */
package com.inet.taskplanner.server.api.action.print;

import com.inet.taskplanner.server.api.result.PrintResult;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.List;

/**
 * Printable implementation of the result set of a task.
 */
class PrintableResults implements Printable
{
    private final List<PrintResult> results;

    private Printable currentPrintable;

    private int nextIndex;

    private int pageOffset;

    PrintableResults( List<PrintResult> results )
    {
        this.results = results;
        this.currentPrintable = results.get( nextIndex++ );
    }

    @Override
    public int print( Graphics graphics, PageFormat pageFormat, int pageIndex ) throws PrinterException
    {
        if( currentPrintable == null )
        {
            return Printable.NO_SUCH_PAGE;
        }
        int returnCode = currentPrintable.print( graphics, pageFormat, pageIndex - pageOffset );
        if( returnCode == Printable.NO_SUCH_PAGE )
        {
            if( nextIndex >= results.size() )
            {
                this.currentPrintable = null;
                return Printable.NO_SUCH_PAGE;
            }
            this.currentPrintable = results.get( nextIndex++ );
            // Suppose the first result has 3 pages. Index 3 returns NO_SUCH_PAGE, so the offset
            // becomes 3 and index 4 maps to page 1 of the second result.
            this.pageOffset = pageIndex;
            return currentPrintable.print( graphics, pageFormat, 0 );
        }
        return Printable.PAGE_EXISTS;
    }
}
