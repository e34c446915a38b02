/*
 * Sends every print-flavored result of a job run to one configured printer as a single print job.
 * The constructor reads the printer name and target file from the action definition. handle
 * gathers the results, resolves the printer through PrintResultActionFactory, lets each result
 * adjust the job and its attributes, and then prints them all through one PrintableResults. The
 * PrinterJob is kept in a field so that stopRequested can cancel the job that handle started.
 */
package com.inet.taskplanner.server.api.action.print;

import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.PrintResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.SuppressFBWarnings;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;

/**
 * Action that is executed on a PrintResult.
 */
public class PrintAction extends ResultAction
{
    /**
     * Stored under PrintResultActionFactory.PRINTER and resolved again on each handle call, so a
     * printer that is gone by then surfaces as PrinterNotExists.
     */
    private final String printerName;

    /**
     * Used only when the resolved printer is virtual; real printers ignore it.
     */
    private final String fileName;

    /**
     * Null until handle creates the job, and stopRequested does nothing while it is null.
     */
    private PrinterJob printerJob;

    /**
     * Constructor.
     * 
     * @param action the definition of this action
     */
    public PrintAction( ResultActionDefinition action )
    {
        this.printerName = action.getProperty( PrintResultActionFactory.PRINTER );
        this.fileName = action.getProperty( PrintResultActionFactory.FILE );
    }

    /**
     * Progress runs 0, then 10 after collecting, 20 just before printing and 100 when done. With
     * no print results it jumps straight to 100 without looking up the printer.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Files are not read, but rather written in the case of a virtual printer. This is deprecated." )
    @Override
    protected void handle( List<JobResultContainer> container ) throws TaskExecutionException
    {
        setProgress( 0 );
        List<PrintResult> outputs = new ArrayList<>();
        for( JobResultContainer jobResultContainer : container )
        {
            for( Result result : jobResultContainer.getResults( ResultFlavor.PRINT ) )
            {
                // Results of the PRINT flavor are expected to be PrintResult instances.
                outputs.add( (PrintResult)result );
            }
        }
        setProgress( 10 );
        if( outputs.isEmpty() )
        {
            setProgress( 100 );
            return;
        }
        PrinterDescription printer = PrintResultActionFactory.getPrinterDescription( printerName );
        if( printer == null )
        {
            throw new TaskExecutionException( TaskPlannerCodes.PrinterNotExists, null, printerName );
        }
        printerJob = PrinterJob.getPrinterJob();
        try
        {
            printerJob.setPrintService( printer.getService() );
            
            PrintRequestAttributeSet attributeSet = new HashPrintRequestAttributeSet();
            if( printer.isVirtualPrinter() )
            {
                // Sends the output of a virtual printer into the configured file through its URI.
                attributeSet.add( new Destination( new File( fileName ).toURI() ) );
            }
            
            // All results share one job and one attribute set, and they are applied in container
            // order.
            for( PrintResult result : outputs )
            {
                result.updateAttributes( printerJob, attributeSet );
            }

            // One Printable covers all results so they go out as one job. The list is non-empty
            // here, which the PrintableResults constructor needs.
            printerJob.setPrintable( new PrintableResults( outputs ) );
            setProgress( 20 );
            printerJob.print( attributeSet );
        }
        catch( Exception t )
        {
            // Any failure while configuring or printing is wrapped, so progress stays at 20
            // instead of reaching 100.
            throw new TaskExecutionException( t );
        }
        // everything was done
        setProgress( 100 );
    }

    @Override
    public void stopRequested()
    {
        if( printerJob != null )
        {
            printerJob.cancel();
        }
    }
}
