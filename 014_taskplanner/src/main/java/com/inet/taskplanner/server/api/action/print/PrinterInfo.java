/*
 * Wraps a print service and works out once, at construction, whether it behaves like a virtual
 * printer. It treats the service as virtual when its default printable area starts at the origin
 * and, within a tolerance, covers the whole default media size, so the page has no unprintable
 * margin.
 */
package com.inet.taskplanner.server.api.action.print;

import javax.annotation.Nonnull;
import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

/**
 * Information about a printer
 *
 */
class PrinterInfo
{

    /**
     * Tolerance in micrometers added to the printable width and height before they are compared
     * with the media size.
     */
    private static float tolerance = 352.77777f;

    private final PrintService printService;

    private final boolean virtual;

    PrinterInfo( @Nonnull PrintService printService )
    {
        this.printService = printService;
        MediaPrintableArea mpa = (MediaPrintableArea)printService.getDefaultAttributeValue( MediaPrintableArea.class );
        boolean virtual = false;
        // all sizes are compared in micrometers (unit factor 1)
        if( mpa != null && mpa.getX( 1 ) == 0 && mpa.getY( 1 ) == 0 )
        {
            Object media = printService.getDefaultAttributeValue( Media.class );
            // Only named media sizes can be resolved to dimensions. Any other default media leaves
            // the printer non-virtual.
            if( media instanceof MediaSizeName )
            {
                MediaSize mediaSize = MediaSize.getMediaSizeForName( (MediaSizeName)media );
                // Both dimensions must reach the sheet size. For example, a printable width short
                // of the media width by more than the tolerance counts as a margin.
                if( mediaSize != null && mpa.getWidth( 1 ) + tolerance >= mediaSize.getX( 1 )
                    && mpa.getHeight( 1 ) + tolerance >= mediaSize.getY( 1 ) )
                {
                    virtual = true;
                }
            }
        }
        this.virtual = virtual;
    }

    PrintService getPrintService()
    {
        return printService;
    }

    boolean isVirtual()
    {
        return virtual;
    }

}
