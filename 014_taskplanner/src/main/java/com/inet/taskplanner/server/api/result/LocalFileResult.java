package com.inet.taskplanner.server.api.result;

import com.inet.annotations.PublicApi;
import com.inet.http.utils.MimeTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Default implementation of the {@link Result} interface. Representation of a local file on the machine where the TP
 * extension is running
 */
@PublicApi
public class LocalFileResult implements FileResult {

    private final File file;
    private boolean deleteOnCleanUp;

    /**
     * Creates a FileResult representing a local file on the disk
     *
     * @param file the file
     * @param deleteOnCleanUp {@code true} if the file should be deleted on cleanup, {@code false} otherwise
     */
    public LocalFileResult( @Nonnull File file, boolean deleteOnCleanUp ) {
        // Only directories are rejected. A path that does not exist is accepted; File.length()
        // then returns 0 and getFileContent() throws FileNotFoundException.
        this.deleteOnCleanUp = deleteOnCleanUp;
        if( file.isDirectory() ) {
            throw new IllegalArgumentException( "FileResult can only handle files, not directories!" );
        }
        this.file = file;
    }

    /** 
    * {@inheritDoc}
    * 
    * Returns a list containing the {@link ResultFlavor#FILE} flavor.
    */
    @Override
    @Nonnull
    public List<ResultFlavor> getFlavors() {
        return Arrays.asList( ResultFlavor.FILE );
    }

    @Override
    public void cleanup() {
        if( deleteOnCleanUp ) {
            // The file is deleted only when the constructor was given true. Otherwise it is left
            // on disk.
            file.delete();
        }
    }

    @Override
    @Nonnull
    public String getFileName() {
        return file.getName();
    }

    @Override
    public long getFileSize() {
        return file.length();
    }

    @Override
    @Nonnull
    public InputStream getFileContent() throws IOException {
        // Each call opens a new stream, which the caller must close.
        return new FileInputStream( file );
    }

    @Override
    public String getFileContentType() throws IOException {
        // The content type is derived from the file name only.
        return MimeTypes.getMimeType( file.getName() );
    }

}
