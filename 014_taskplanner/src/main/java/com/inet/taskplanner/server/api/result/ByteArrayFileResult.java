package com.inet.taskplanner.server.api.result;

import com.inet.annotations.PublicApi;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.FastByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Implementation of the {@link Result} interface. It holds a file as a byte[] in its memory. 
 * Mostly used for smaller files. 
 */
@PublicApi
public class ByteArrayFileResult implements FileResult {

    private final String name;

    private final byte[] data;

    /**
     * Create a byte array result.
     * 
     * @param name the filename of the attachment
     * @param data the content of the attachment
     */
    public ByteArrayFileResult( String name, byte[] data ) {
        // Nulls are rejected up front, so getFileSize() and getFileContent() cannot hit a null
        // array later.
        if( name == null || data == null ) {
            throw new IllegalArgumentException( "Parameters are null" );
        }
        this.name = name;
        // The array is stored without a copy. Later changes by the caller change the content this
        // result returns.
        this.data = data;
    }

    @Override
    @Nonnull
    public List<ResultFlavor> getFlavors() {
        return Arrays.asList( ResultFlavor.FILE );
    }

    @Override
    public void cleanup() {
    }

    @Nonnull
	@Override
	public String getFileName() {
		return name;
	}

	@Override
	public long getFileSize() {
        return data.length;
    }

    @Nonnull
	@Override
	public InputStream getFileContent() throws IOException {
        // Each call returns a fresh stream over the same array, so the content can be read more
        // than once.
        return new FastByteArrayInputStream( data );
    }

    @Override
    public String getFileContentType() throws IOException {
        // The content type is derived from the name alone, not from the bytes.
        return MimeTypes.getMimeType( name );
    }
}
