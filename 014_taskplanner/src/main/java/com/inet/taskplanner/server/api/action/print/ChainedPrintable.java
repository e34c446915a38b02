/*
 * Presents several PrintResult printables as one continuous document. The pages are numbered
 * across all of them. print forwards each page index, shifted by an offset, to the current
 * printable, and moves on to the next one when the current printable runs out of pages. Its state
 * only moves forward, so pages must be requested in increasing order.
 */
package com.inet.taskplanner.server.api.action.print;

import com.inet.taskplanner.server.api.result.PrintResult;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.List;

/**
 * Prints a cumulative list of printables.
 *
 */
class ChainedPrintable implements Printable {

    private final List<PrintResult> results;

    private Printable current;

    private int nextResultIndex;

    private int pageOffset;

    /**
     * The list must not be empty, because its first element is taken at once.
     */
    ChainedPrintable( List<PrintResult> r )
    {
        this.results = r;
        this.current = results.get( nextResultIndex++ );
    }

    @Override
    public int print( Graphics graphic, PageFormat pageFormat, int pageIndex ) throws PrinterException
    {
        if( current == null )
        {
            return Printable.NO_SUCH_PAGE;
        }
        // Shifts the global page index into the current printable's own numbering.
        int printResult = current.print( graphic, pageFormat, pageIndex - pageOffset );
        while( printResult == Printable.NO_SUCH_PAGE && current != null )
        {
            if( nextResultIndex >= results.size() )
            {
                current = null;
                printResult = Printable.NO_SUCH_PAGE;
            }
            else
            {
                current = results.get( nextResultIndex++ );
                // The global page that ran out becomes page 0 of the next printable. For example,
                // if the first printable has pages 0 to 2, index 3 prints page 0 of the second and
                // index 4 prints its page 1. The loop also skips any printable that has no pages.
                pageOffset = pageIndex;
                printResult = current.print( graphic, pageFormat, 0 );
            }
        }
        return printResult;
    }

}
