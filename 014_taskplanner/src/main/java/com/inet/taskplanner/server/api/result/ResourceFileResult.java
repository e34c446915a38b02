package com.inet.taskplanner.server.api.result;

import com.inet.annotations.InternalApi;
import com.inet.http.utils.MimeTypes;
import com.inet.plugin.fs.ResourceFile;

import java.io.InputStream;

/**
 * 
 * Default implementation of a FileResult representing a {@link ResourceFile}
 *
 */
@InternalApi
public class ResourceFileResult implements FileResult {

    private ResourceFile file;
    private String contentType;

    /**
     * Create a new ResourceFileResult with yet unknown contentType, i. e. the contentType will be determined based on
     * the {@link ResourceFile}'s name, using {@link MimeTypes#getMimeType(String)}
     * 
     * @param file the {@link ResourceFile}
     */
    public ResourceFileResult( ResourceFile file ) {
        this( file, null );
    }

    /**
     * Create a new ResourceFileResult
     * 
     * @param file the {@link ResourceFile}
     * @param contentType if null, the contentType will be determined based on the {@link ResourceFile}'s name, using
     *        {@link MimeTypes#getMimeType(String)}
     */
    public ResourceFileResult( ResourceFile file, String contentType ) {
        this.file = file;
        // The content type is fixed at construction. An explicit value wins over the name-based
        // lookup, which may be null for unknown types. The file must not be null, because
        // getName() is called here.
        this.contentType = contentType != null ? contentType : MimeTypes.getMimeType( file.getName() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanup() throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getFileSize() throws Exception {
        // Delegated on every call, so the size reflects the resource file at the time of the call.
        return file.length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getFileContent() throws Exception {
        // Each call obtains a new stream from the resource file, and the caller must close it.
        return file.getInputStream();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileContentType() throws Exception {
        return contentType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileName() {
        return file.getName();
    }

}
