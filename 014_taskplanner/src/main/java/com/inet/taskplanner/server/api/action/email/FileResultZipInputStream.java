package com.inet.taskplanner.server.api.action.email;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.lib.io.ChunkedInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.taskplanner.server.api.result.FileResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ChunkedInputStream based stream that returns compressed result files. The path is not stored in the zip just the
 * filename of the resulting files are stored.
 */
@InternalApi
public class FileResultZipInputStream extends ChunkedInputStream
{
    /**
     * Internal buffer to passed further down the line.
     */
    private FastByteArrayOutputStream zipBuffer = new FastByteArrayOutputStream();

    /**
     * Outputstream of the zip, writing into the internal buffer.
     */
    private ZipOutputStream zipStream;

    /**
     * list of files to archive.
     */
    private Iterator<AttachmentDataSource> fileResults;

    /**
     * Creates a new zipstream, the filename of the result is stored in the zip.
     *
     * @param results the file results to archive.
     * @throws IOException IOException
     */
    public FileResultZipInputStream( Iterator<AttachmentDataSource> results ) throws IOException
    {
        // The zip writes into zipBuffer, which nextChunk drains on every call.
        zipStream = new ZipOutputStream( zipBuffer );
        fileResults = results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] nextChunk()
    {
        try
        {
            // A null zipStream marks a finished archive, so null is returned from then on.
            if( zipStream == null )
            {
                return null;
            }
            if( fileResults.hasNext() )
            {
                // Adds one file per call, named by file name only. Two results with the same name
                // make ZipOutputStream throw a duplicate entry ZipException.
                FileResult fileResult = fileResults.next().getFileResult();
                ZipEntry entry = new ZipEntry( fileResult.getFileName() );
                zipStream.putNextEntry( entry );
                try (InputStream is = fileResult.getFileContent())
                {
                    IOFunctions.copyData( is, zipStream );
                }
            }
            else
            {
                // Closing writes the remaining data and the central directory into the buffer,
                // which is returned as the last chunk.
                zipStream.close();
                zipStream = null;
            }
            // A chunk holds whatever compressed bytes were written so far. Deflater output still
            // pending is emitted by the next entry or the close.
            byte[] ret = zipBuffer.toByteArray();
            zipBuffer.reset();
            return ret;
        }
        catch( Exception ex )
        {
            ErrorCode.throwAny( ex );
        }
        return null;
    }

}
