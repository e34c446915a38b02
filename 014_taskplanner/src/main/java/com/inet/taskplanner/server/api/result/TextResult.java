package com.inet.taskplanner.server.api.result;

import com.inet.annotations.PublicApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Result implementation for texts. Compatible with all ResultAction types working with a TEXT flavor
 * ({@link #getFlavors()}).
 */
@PublicApi
public interface TextResult extends Result {

    /**
     * {@inheritDoc}
     *
     * This method does not have to be overridden, the implementation is completed by default.
     */
    @Override
    default List<ResultFlavor> getFlavors() {
        return Arrays.asList( ResultFlavor.TEXT );
    }

    /**
     * Gets the text content
     * 
     * @return a {@link InputStream} to the content
     * @throws IOException If the text can not be loaded
     */
    @Nonnull
    public InputStream getTextContent() throws IOException;

    /**
     * Gets the text.
     * 
     * @return the text
     * @throws IOException If the text can not be loaded
     */
    public String getText() throws IOException;

    /**
     * Returns the text content type.
     * 
     * @return the content type or null for unknown content types
     * @throws Exception If the content type cant be determined
     */
    @Nullable
    public String getTextContentType() throws Exception;
}
