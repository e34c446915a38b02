/*
 * Result action that sends every PRINT-flavored result of the finished jobs to a configured
 * printer as one combined job. handle collects the results, looks up the printer by name, and lets
 * each result adjust a shared attribute set. It then wraps the results in PrintResultPrintable and
 * prints them. The PrinterJob is kept in a field so stopRequested can cancel a print in progress.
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

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;

/**
 * A action for print the result.
 *
 */
public class PrintResultAction extends ResultAction
{

    private final String printerName;
    private final String file;

    /**
     * Set only once handle reaches the printer step. It stays null before that, so stopRequested
     * does nothing then.
     */
    private PrinterJob printerJob;

    /**
     * A new instance
     * 
     * @param entry the entry
     */
    public PrintResultAction( ResultActionDefinition entry )
    {
        // Both values come from the definition properties named by the factory's constants.
        printerName = entry.getProperty( PrintResultActionFactory.PRINTER );
        file = entry.getProperty( PrintResultActionFactory.FILE );
    }

    @Override
    protected void handle( List<JobResultContainer> results ) throws TaskExecutionException
    {
        setProgress( 0 );
        // get all print requests
        List<PrintResult> printResultList = new ArrayList<>();
        for( JobResultContainer resultContainer : results )
        {
            List<Result> resultsList = resultContainer.getResults( ResultFlavor.PRINT );
            for( Result result : resultsList )
            {
                // Each result delivered under the PRINT flavor is cast to PrintResult.
                printResultList.add( (PrintResult)result );
            }
        }
        setProgress( 10 );
        // When there is nothing to print, the action returns before the printer lookup, so an
        // unknown printer name is not an error in that case.
        if( printResultList.isEmpty() )
        {
            // nothing to print
            setProgress( 100 );
            return;
        }

        PrinterDescription printerInfo = PrintResultActionFactory.getPrinterDescription( printerName );
        if( printerInfo == null )
        {
            throw new TaskExecutionException( TaskPlannerCodes.PrinterNotExists, null, printerName );
        }
        printerJob = PrinterJob.getPrinterJob();
        try
        {
            printerJob.setPrintService( printerInfo.getService() );
            PrintRequestAttributeSet attrSet = new HashPrintRequestAttributeSet();

            // Only for a virtual printer is the output sent to the configured file, as a
            // Destination URI.
            if( printerInfo.isVirtualPrinter() )
            {
                // get the file URI as argument
                attrSet.add( new Destination( new File( file ).toURI() ) );
            }

            for( PrintResult pr : printResultList )
            {
                // let each result adjust the print attributes
                pr.updateAttributes( printerJob, attrSet );
            }

            // combine the print results
            PrintResultPrintable pp = new PrintResultPrintable( printResultList );
            // Progress moves 0 → 10 after collecting, 20 before printing, and 100 after print
            // returns.
            printerJob.setPrintable( pp );
            setProgress( 20 );
            printerJob.print( attrSet );
        }
        catch( Exception e )
        {
            // Any failure here, from the service, the attributes or the print itself, is wrapped
            // as a TaskExecutionException.
            throw new TaskExecutionException( e );
        }
        setProgress( 100 );
    }

    /**
     * Cancel the java printer job if the task is canceled.
     */
    @Override
    public void stopRequested()
    {
        if( printerJob != null )
        {
            printerJob.cancel();
        }
    }

}
