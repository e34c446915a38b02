package com.inet.taskplanner.server.api.action;

import com.inet.annotations.PublicApi;

import java.io.File;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * This class can create a definition for an action, which saves the results of a task run to a destination folder.
 *
 */
@PublicApi
public class FileSystemResultActionBuilder
{
    /**
     * Never null once constructed, because every constructor and setter rejects null.
     */
    private String destinationFolder;

    /**
     * Default is "[filename] [date] [time]", which differs from the email builder's "[filename]".
     */
    private String fileNameFormat = ResultActionHelper.DEFAULT_FILENAME_FORMAT;

    /**
     * Constructor for a builder creating a result action.
     * 
     * @param destinationFolder the destination of the extracted file(s)
     */
    public FileSystemResultActionBuilder( @Nonnull Path destinationFolder )
    {
        withDestinationFolder( destinationFolder );
    }

    /**
     * Constructor for a builder creating a result action.
     * 
     * @param destinationFolder the destination of the extracted file(s)
     */
    public FileSystemResultActionBuilder( @Nonnull File destinationFolder )
    {
        withDestinationFolder( destinationFolder );
    }

    /**
     * Constructor for a builder creating a result action.
     * 
     * @param destinationFolder the destination of the extracted file(s)
     */
    public FileSystemResultActionBuilder( @Nonnull String destinationFolder )
    {
        withDestinationFolder( destinationFolder );
    }

    /**
     * Set the base path to which the results files should be saved to.
     * 
     * @param destinationFolder to store file result in
     * @return this
     */
    public FileSystemResultActionBuilder withDestinationFolder( @Nonnull Path destinationFolder )
    {
        if( destinationFolder == null )
        {
            throw new IllegalArgumentException( "destinationFolder cannot be null" );
        }
        // Stored as the path's string form, so a relative path stays relative; existence is not
        // checked here.
        this.destinationFolder = destinationFolder.toString();
        return this;
    }

    /**
     * Set the base path to which the results files should be saved to.
     * 
     * @param destinationFolder to store file result in
     * @return this
     */
    public FileSystemResultActionBuilder withDestinationFolder( @Nonnull File destinationFolder )
    {
        if( destinationFolder == null )
        {
            throw new IllegalArgumentException( "destinationFolder cannot be null" );
        }
        // The null check must come before toPath(); otherwise null would give a
        // NullPointerException instead of IllegalArgumentException.
        return withDestinationFolder( destinationFolder.toPath() );
    }

    /**
     * Set the base path to which the results files should be saved to.
     * 
     * @param destinationFolder to store file result in
     * @return this
     */
    public FileSystemResultActionBuilder withDestinationFolder( @Nonnull String destinationFolder )
    {
        if( destinationFolder == null )
        {
            throw new IllegalArgumentException( "destinationFolder cannot be null" );
        }
        // Stored exactly as given; an empty string passes, unlike in the file name format setter.
        this.destinationFolder = destinationFolder;
        return this;
    }

    /**
     * Set the fileNameFormat to use for the saved files. This method is optional - default will include
     * filename, date and time stamp format "[filename] [date] [time]".
     * 
     * @param fileNameFormat to use for saved files
     * @return this
     */
    public FileSystemResultActionBuilder withFileNameFormat( String fileNameFormat )
    {
        // Empty is rejected the same way as null.
        if( fileNameFormat == null || fileNameFormat.isEmpty() )
        {
            throw new IllegalArgumentException( "fileNameFormat cannot be null or empty" );
        }
        this.fileNameFormat = fileNameFormat;
        return this;
    }

    /**
     * Create actual result action definition with all given data.
     * 
     * @return the result action definition
     */
    public ResultActionDefinition create()
    {
        // "filenameformat" is the same property key the email builder uses for its attachment
        // names.
        ResultActionDefinition resultActionDefinition = new ResultActionDefinition( "result.savefile" );
        resultActionDefinition.setProperty( "destination", destinationFolder );
        resultActionDefinition.setProperty( "filenameformat", fileNameFormat );
        return resultActionDefinition;
    }
}
