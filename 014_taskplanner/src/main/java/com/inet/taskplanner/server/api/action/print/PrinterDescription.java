package com.inet.taskplanner.server.api.action.print;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

/**
 * Data that describe a printer.
 */
@InternalApi
public class PrinterDescription
{
    // one point in micrometers
    private static float pointTolerance = 352.77777F;

    private final PrintService service;

    private final boolean virtualPrinter;

    /**
     * Constructor.
     *
     * @param printerService the service of this printer
     */
    public PrinterDescription( @Nonnull PrintService printerService )
    {
        this.service = printerService;
        // All sizes are in micrometers. A printer counts as virtual when its printable area starts
        // at 0,0 and covers the media to within one point. Example: for A4 (210000 x 297000 µm), a
        // printable width of 209800 passes because 209800 + 352.78 >= 210000.
        MediaPrintableArea printableAreaDefaultAttribute = (MediaPrintableArea)printerService.getDefaultAttributeValue( MediaPrintableArea.class );
        boolean virtualPrinter = false;
        // all sizes are requested in micrometers (unit 1)
        if( printableAreaDefaultAttribute != null && printableAreaDefaultAttribute.getX( 1 ) == 0
            && printableAreaDefaultAttribute.getY( 1 ) == 0 )
        {
            // check if the printable are has the same size as the media size.
            // In this case we have a virtual PDF printer
            Media mediaDefaultAttribute =
                (Media)printerService.getDefaultAttributeValue( Media.class );
            // If the default media is not a MediaSizeName, or is missing, the printer is never
            // treated as virtual.
            if( mediaDefaultAttribute instanceof MediaSizeName )
            {
                MediaSize mediaSize = MediaSize.getMediaSizeForName( (MediaSizeName)mediaDefaultAttribute );
                if( mediaSize != null && printableAreaDefaultAttribute.getWidth( 1 )
                        + pointTolerance >= mediaSize.getX( 1 )
                    && printableAreaDefaultAttribute.getHeight( 1 )
                            + pointTolerance >= mediaSize.getY( 1 ) )
                {
                    virtualPrinter = true;
                }
            }
        }
        this.virtualPrinter = virtualPrinter;
    }

    /**
     * Get the service
     * @return the service
     */
    public PrintService getService()
    {
        return service;
    }

    /**
     * Returns true if the printer is a virtual printer like a PDF writer.
     * 
     * @return true if the printer is a virtual printer
     */
    boolean isVirtualPrinter()
    {
        return virtualPrinter;
    }
}
