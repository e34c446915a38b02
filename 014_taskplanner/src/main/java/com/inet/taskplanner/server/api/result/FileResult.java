package com.inet.taskplanner.server.api.result;

import com.inet.annotations.PublicApi;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Result implementation for files. Compatible with all ResultAction types working with a FILE flavor
 * ({@link #getFlavors()}).
 */
@PublicApi
public interface FileResult extends Result {

    /**
     * {@inheritDoc}
     *
     * This method does not have to be overridden, the implementation is completed by default.
     */
    @Override
    default List<ResultFlavor> getFlavors() {
        // Only FILE is returned by default. ResultContainer.getResults() selects results by this
        // list, so an override that drops FILE hides the result from FILE-flavor actions.
        return Arrays.asList( ResultFlavor.FILE );
    }

    /**
     * Gets the file size.
     * 
     * @return the file size in bytes
     * @throws Exception If the file size can not be determined
     */
    public long getFileSize() throws Exception;

    /**
     * Gets the file content
     * 
     * @return a {@link InputStream} to the content
     * @throws Exception If the file content can not be loaded
     */
    @Nonnull
    public InputStream getFileContent() throws Exception;

    /**
     * Returns the file content type.
     * 
     * @return the content or null for unknown content types
     * @throws Exception If the content type cant be determined
     */
    @Nullable
    public String getFileContentType() throws Exception;

    /**
     * Gets the file name.
     * 
     * @return the file name without a path
     */
    @Nonnull
    public String getFileName();
}
