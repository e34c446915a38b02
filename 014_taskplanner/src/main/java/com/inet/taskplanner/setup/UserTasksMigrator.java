/*
 * Moves a user's task list from a UTF-8 text file at TaskPlanner/UserTasks.string into binary user
 * data under the task manager's user tasks key. Along the way, the stored owner name is rewritten
 * to the account id. The superclass receives the path and the key, and migrate converts one file.
 */
package com.inet.taskplanner.setup;

import com.inet.id.GUID;
import com.inet.setupwizard.basicsteps.persistence.user.migrators.StringPersistenceValueToBinaryMigrator;
import com.inet.taskplanner.server.internal.TaskManagerImpl;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UserTasksMigrator extends StringPersistenceValueToBinaryMigrator
{

    /**
     * Creates a new migrator for the user tasks.
     */
    public UserTasksMigrator()
    {
        super( Paths.get( "TaskPlanner", "UserTasks.string" ), TaskManagerImpl.USER_TASKS_KEY );
    }

    @Override
    public void migrate( Path filetoMigrate, GUID userAccountId, MutableUserData userData ) throws IOException
    {
        byte[] data = Files.readAllBytes( filetoMigrate );
        String content = new String( data, StandardCharsets.UTF_8 );
        // replace the stored owner name with the owner's account id
        content = content.replaceAll( "\"ownerName\"\\:\".+?[^\\\\]\"", "\"ownerId\":" + userAccountId );
        // For example, "ownerName":"bob" becomes "ownerId": followed by the account id. The lazy
        // match ends at the first quote whose preceding character is not a backslash, so escaped
        // quotes inside a name stay in the match.
        data = content.getBytes( StandardCharsets.UTF_8 );
        ByteArrayInputStream infil = new ByteArrayInputStream( data );
        // The length passed is that of the rewritten bytes, which can differ from the original
        // file size after the replacement.
        UserManager.getInstance().storeBinaryData( userAccountId, TaskManagerImpl.USER_TASKS_KEY, infil, data.length );
    }
}
