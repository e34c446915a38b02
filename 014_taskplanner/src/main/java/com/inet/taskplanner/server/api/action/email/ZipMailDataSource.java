package com.inet.taskplanner.server.api.action.email;

import com.inet.mail.api.MailDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A source that send one of more file as compressed ZIP file.
 */
class ZipMailDataSource implements MailDataSource
{

    /**
     * The attachments packed into the ZIP; the list is kept as passed, not copied.
     */
    private List<AttachmentDataSource> results;

    /**
     * Create a source for the given FileResults
     *
     * @param results the results the should be send as ZIP
     */
    ZipMailDataSource( List<AttachmentDataSource> results )
    {
        this.results = results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentType()
    {
        return "application/zip";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        // Each call returns a new stream that starts again at the first entry.
        return new FileResultZipInputStream( results.iterator() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        // Named after the first entry, e.g. "a.pdf" gives "a.pdf.zip". An empty list throws here.
        return this.results.get( 0 ).getName() + ".zip";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream getOutputStream() throws IOException
    {
        // The ZIP can only be read, never written.
        throw new IOException( "cannot do this" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInlined()
    {
        return false;
    }

}
