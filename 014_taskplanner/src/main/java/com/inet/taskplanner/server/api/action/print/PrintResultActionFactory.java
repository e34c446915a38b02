/*
 * Builds the configuration form, validation, summary and action instances for the print result
 * action. A single static PrinterProvider, set by init from the plugin manager or from the default
 * implementation, is shared by every factory instance and by PrintAction through
 * getPrinterDescription. The form lists printers but hides virtual printers from users without
 * configuration permission, and it shows the file field only when a virtual printer is selected.
 * validate applies the same permission rule, so a user who cannot see a virtual printer cannot
 * save one.
 */
package com.inet.taskplanner.server.api.action.print;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FileField;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.SuppressFBWarnings;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * The ResultActionFactory for printing results.
 */
@InternalApi
public class PrintResultActionFactory extends ResultActionFactory<PrintAction>
{
    /**
     * Passed to the superclass constructor as the extension name.
     */
    public static final String EXTENSION_NAME = "result.print";

    /**
     * Field name of printer (aka PrintService)
     */
    public static final String PRINTER = "printer";

    /**
     * Field name of file or directory for a virtual printer
     */
    public static final String FILE = "file";

    /**
     * Null until init runs. Until then getInformation lists no printers and getPrinterDescription
     * returns null, so validate rejects every printer.
     */
    private static PrinterProvider printerProvider;

    public PrintResultActionFactory()
    {
        super( EXTENSION_NAME );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultActionInfo getInformation( GUID resultActionID )
    {
        String name = TaskPlannerServerPlugin.MSG.getMsg( "result.print.name" );
        String description = TaskPlannerServerPlugin.MSG.getMsg( "result.print.description" );
        URL icon = getClass().getResource( "print.png" );
        final String iconBackgroundColorCSSClassName = "taskplanner.action.print";
        ArrayList fields = new ArrayList<>();

        FileField fileOption = new FileField( FILE, TaskPlannerServerPlugin.MSG.getMsg( "result.print.file" ) );
        List<FieldCondition> fileConditions = new ArrayList<FieldCondition>();
        // The list is attached empty and filled in the loop below. Each listed virtual printer
        // adds a condition that shows the file field when the select holds its name.
        fileOption.setConditions( fileConditions );
        ArrayList<LocalizedKey> availablePrinters = new ArrayList<>();
        SelectField printerOption = new SelectField( PRINTER, TaskPlannerServerPlugin.MSG.getMsg( "result.print.printer" ),
                                                     availablePrinters );
        boolean hasConfigurationPermission = hasConfigurationAccess();
        if( printerProvider != null )
        {
            for( PrinterDescription printer : getPrinterProvider().availablePrinters() )
            {
                String name2 = printer.getService().getName();
                // Real printers are always listed; virtual ones appear only with configuration
                // permission. Key and display name are both the service name, which is what
                // PrintAction later resolves.
                if( !printer.isVirtualPrinter() || hasConfigurationPermission )
                {
                    availablePrinters.add( new LocalizedKey( name2, name2 ) );
                    if( printer.isVirtualPrinter() )
                    {
                        fileConditions.add( FieldCondition.visible( printerOption, FieldCondition.OP.equals, name2 ) );
                    }
                }
            }
        }
        // With nothing to choose from, a read-only label replaces both the select and the file
        // field.
        if( availablePrinters.size() == 0 )
        {
            fields.add( new LabelField( "printer.label", TaskPlannerServerPlugin.MSG.getMsg( "result.print.printer" ),
                                        TaskPlannerServerPlugin.MSG.getMsg( "result.print.noprinter" ) ) );
        }
        else
        {
            String defaultPrinterName = null;
            // Preselects the system default printer only if it is among the listed names. For
            // example, a default that is a virtual printer hidden from this user falls back to the
            // first listed entry.
            PrintService systemDefaultPrintService = PrintServiceLookup.lookupDefaultPrintService();
            if( systemDefaultPrintService != null )
            {
                if( availablePrinters.stream()
                        .filter( printer -> printer.getDisplayName().equals( systemDefaultPrintService.getName() ) )
                        .count() > 0 )
                {
                    defaultPrinterName = systemDefaultPrintService.getName();
                }
            }
            if( defaultPrinterName == null )
            {
                defaultPrinterName = availablePrinters.get( 0 ).getKey();
            }
            printerOption.setValue( defaultPrinterName );
            fields.add( printerOption );
            // The file field is offered only to users who can see virtual printers.
            if( hasConfigurationPermission )
            {
                fields.add( fileOption );
            }
        }
        return new ResultActionInfo( getExtensionName(), name, description, icon, iconBackgroundColorCSSClassName,
                                     fields );
    }

    /**
     * Returns true if the current user has the permission to configure tasks and results.
     * 
     * @return true if the current user has the permission to configure tasks and results
     */
    private static boolean hasConfigurationAccess()
    {
        return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
    }

    /**
     * Returns the provider for available printers
     * 
     * @return the provider for available printers or null if no provider is available
     */
    static PrinterProvider getPrinterProvider()
    {
        return printerProvider;
    }
    
    /**
     * Returns the description for a printer with the given name.
     * 
     * @param printerName the name of the printer
     * @return the descriptor or null if the printer can not be found
     */
    static PrinterDescription getPrinterDescription(String printerName )
    {
        PrinterProvider printerProvider = getPrinterProvider();
        if(printerProvider == null)
        {
            return null;
        }
        return printerProvider.getPrinterForName( printerName );
    }

    /**
     * Checks run in order: printer set, printer known, and then, for virtual printers only,
     * permission, a non-blank file name and a writable target. Real printers skip every file
     * check.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Files are not read, just referenced for validation" )
    @Override
    protected void validate( ResultActionDefinition action, GUID jobID ) throws ValidationException
    {
        String printerName = action.getProperty( PRINTER );
        if( printerName == null )
        {
            throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "result.print.noprinter" ) );
        }
        PrinterDescription printer = getPrinterDescription( printerName );
        if( printer == null )
        {
            throw new ValidationException( TaskPlannerCodes.PrinterNotExists.getMsg( printerName ) );
        }
        String fileName = action.getProperty( FILE );
        if( printer.isVirtualPrinter() )
        {
            // Virtual printers are only available to users with configuration permission.
            if( !hasConfigurationAccess() )
            {
                // Reports the printer as not existing rather than forbidden, the same way it is
                // absent from this user's form.
                throw new ValidationException( TaskPlannerCodes.PrinterNotExists.getMsg( printerName ) );
            }
            if( fileName == null || fileName.trim().isEmpty() )
            {
                throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "result.print.nofile" ) );
            }
            String errorMessage = ConfigValidator.checkWritableFilePossible( fileName, ClientLocale.getThreadLocale() );
            if( errorMessage != null )
            {
                // The validator's message is HTML-encoded before it becomes the exception text.
                throw new ValidationException( StringFunctions.encodeHTML( errorMessage, false ) );
            }
            // just test if it is a valid file name
            new File( fileName ).toURI();
        }
    }

    protected PrintAction createAction( ResultActionDefinition resultActionDefinition, GUID jobID )
    {
        return new PrintAction( resultActionDefinition );
    }

    /**
     * Delegates to createAction, so a subclass that overrides createAction changes what gets built
     * here.
     */
    @Override
    protected PrintAction createInstanceFrom( ResultActionDefinition resultActionDefinition, GUID jobID )
    {
        return createAction( resultActionDefinition, jobID );
    }

    /**
     * Produces one entry. For a virtual printer the file is appended, so printer "Writer" with
     * file "out.pdf" gives "Writer: out.pdf". An unknown printer shows its name alone.
     */
    @Override
    public SummaryInfo getSummary( ResultActionDefinition resultAction )
    {
        List<SummaryEntry> entries = new ArrayList<>();
        String printerName = resultAction.getProperty( PrintResultActionFactory.PRINTER );
        PrinterDescription printer = getPrinterDescription( printerName );
        if( printer != null && printer.isVirtualPrinter() )
        {
            printerName += ": " + resultAction.getProperty( PrintResultActionFactory.FILE );
        }
        entries.add( new SummaryEntry( null, printerName ) );
        return new SummaryInfo( entries );
    }

    /**
     * Only PRINT results are requested, which matches what PrintAction collects.
     */
    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition resultAction )
    {
        return Arrays.asList( ResultFlavor.PRINT );
    }

    /**
     * Sets the printer provider from the plugin manager, or the default implementation if none is registered.
     * 
     * @param spm the server plugin manager
     */
    public void init( ServerPluginManager spm )
    {
        // Overwrites the static provider, so a later init replaces it for every factory and for
        // PrintAction.
        printerProvider = spm.getOptionalInstance( PrinterProvider.class );
        if( printerProvider == null )
        {
            printerProvider = new PrinterProviderDefaultImpl();
        }
    }
}
