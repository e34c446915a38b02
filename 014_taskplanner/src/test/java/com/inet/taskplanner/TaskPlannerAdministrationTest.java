/*
 * Checks, per test on a fresh PlannerHost, what the Task Planner adds to the administration of the
 * server. It covers the maintenance page and its handlers, backup and restore of the execution
 * history, and migration of stored tasks. It also covers error notifications, warnings and
 * deletion messages for task owners, and hiding help pages by permission. Checks go through HTTP
 * requests made with a login, through the extensions registered with the plugin manager and
 * through the file user manager. Helpers poll the task API and the notifications until a run or
 * notification appears. They read the help provider's private key by reflection. Several tests
 * stop and start the host on the same data folder to see what survives a restart.
 */
package com.inet.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.usersandgroups.api.user.FileUserManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.api.UserDeletionMessageProvider;

/**
 * What the Task Planner registers for the administration of the server, as the host joins it: the maintenance page and
 * its handlers, the backup of the execution history, the setup steps, the notifications, the user deletion and the help.
 */
class TaskPlannerAdministrationTest extends PlannerHost.Tests {

    /**
     * Login given to PlannerHost.send as user:password.
     */
    private static final String ADMIN = "admin:secret";

    /** Starts the host with the administrator admin:secret. */
    private void start() throws Exception {
        // Reuses the same data folder, so calling it again after host.stop restarts on the
        // persisted state that the backup, migration and deletion tests check.
        host = new PlannerHost( data );
    }

    /** @return the status and the body of the answer to a GET (body null) or POST */
    private String send( String path, String body, String login ) throws Exception {
        // A null body selects GET and any other body, even an empty one, selects POST.
        return PlannerHost.send( body == null ? "GET" : "POST", path, body, login );
    }

    /** @return the id of the first task imported through the web API */
    private String add( String tasks, String login ) throws Exception {
        String ids = send( "api/taskplanner/import", tasks, login );
        // The import answers with a JSON array of ids, e.g. 200 ["abc", ...].
        assertTrue( ids.startsWith( "200 [\"" ), ids );
        // The 6-character prefix 200 [" is skipped; the id runs to the next quote.
        return ids.substring( 6, ids.indexOf( '"', 6 ) );
    }

    private String handler( String name, String input ) throws Exception {
        // Every handler is reached as maintenance/taskplanner_maintenance_<name> and called as the
        // administrator.
        return send( "maintenance/taskplanner_maintenance_" + name, input, ADMIN );
    }

    private String tasksOf( GUID user ) throws Exception {
        return handler( "gettasksofuser", "{\"userId\":\"" + user + "\"}" );
    }

    @Test
    void maintenancePageShowsOwnersAndMovesActivatesAndDeletesTheirTasks() throws Exception {
        start();
        GUID alice = FileUserManager.get().createUserAccount( "alice", "a", TaskPlanner.PERMISSION_TASKPLANNER );
        GUID bob = FileUserManager.get().createUserAccount( "bob", "b", TaskPlanner.PERMISSION_TASKPLANNER );
        assertTrue( send( "maintenance", null, ADMIN ).contains( "href=\"weblib/taskplanner_maintenance/taskplanner_maintenance.html\"" ) );
        assertTrue( send( "weblib/taskplanner_maintenance/taskplanner_maintenance.html", null, "" ).contains( "<script src=\"../maintenance.js\">" ) );
        assertTrue( send( "weblib/maintenance.js", null, "" ).contains( "taskplanner_maintenance_getfromuser" ) );
        // No task exists yet, so haveAnyTasks is false.
        assertEquals( "200 {\"havePermissions\":true,\"haveAnyTasks\":false}", handler( "checkpermissions", "null" ) );

        String one = add( "[{\"name\":\"one\"},{\"name\":\"two\"}]", "alice:a" );
        // Searching "AL" finds alice, so the search ignores case; the request number is echoed
        // back so the page can match answers to requests.
        String owners = handler( "getfromuser", "{\"searchTerm\":\"AL\",\"requestNumber\":1,\"isFromRequest\":true,\"targetSize\":10,\"currentSize\":0}" );
        assertEquals( "200 {\"users\":[{\"displayName\":\"alice\",\"userId\":\"" + alice + "\"}],\"requestNumber\":1,\"totalCount\":1,\"haveSystemTaskPermission\":true}", owners );
        // A follow-up page (currentSize 1 of targetSize 1) still reports the total count of 1.
        String page = handler( "getfromuser", "{\"searchTerm\":\"\",\"requestNumber\":2,\"isFromRequest\":false,\"targetSize\":1,\"currentSize\":1}" );
        assertTrue( page.startsWith( "200 {\"users\":[{" ) && page.contains( "\"requestNumber\":2,\"totalCount\":1" ), page );
        // bob owns no tasks but is still found by the search.
        assertTrue( handler( "getfromuser", "{\"searchTerm\":\"bo\",\"requestNumber\":3,\"isFromRequest\":false,\"targetSize\":5,\"currentSize\":0}" ).contains( bob.toString() ) );

        handler( "activatetasks", "{\"fromUserId\":\"" + alice + "\",\"taskIds\":[\"" + one + "\"]}" );
        // The pattern requires task one active, task two present, and the owner's permission flag
        // false.
        assertTrue( tasksOf( alice ).matches( "200 \\{\"tasks\":\\[\\{.*\"name\":\"one\",.*\"active\":\"true\".*\"name\":\"two\".*\"noTaskPermission\":false}" ), tasksOf( alice ) );
        assertEquals( "200 {\"havePermissions\":true,\"haveAnyTasks\":true}", handler( "checkpermissions", "null" ) );
        handler( "deactivatetasks", "{\"fromUserId\":\"" + alice + "\",\"taskIds\":[\"" + one + "\"]}" );
        assertFalse( tasksOf( alice ).contains( "\"active\":\"true\"" ) );

        // A successful move answers with the JSON null.
        assertEquals( "200 null", handler( "movetasks", "{\"fromUserId\":\"" + alice + "\",\"toUserId\":\"" + bob + "\",\"taskIds\":[\"" + one + "\"]}" ) );
        assertTrue( tasksOf( bob ).contains( "\"name\":\"one\"" ) && !tasksOf( alice ).contains( "\"name\":\"one\"" ) );
        // The greedy prefix keeps the last taskId in the answer; bob owns only the moved task, so
        // it is that one.
        String moved = tasksOf( bob ).replaceAll( ".*\"taskId\":\"(\\w+)\".*", "$1" );
        handler( "deletetasks", "{\"fromUserId\":\"" + bob + "\",\"taskIds\":[\"" + moved + "\"]}" );
        assertEquals( "200 {\"tasks\":[],\"noTaskPermission\":false}", tasksOf( bob ) );

        // A user with only the planner permission gets 403 from the maintenance handlers.
        assertTrue( send( "maintenance/taskplanner_maintenance_gettasksofuser", "{\"userId\":\"" + alice + "\"}", "alice:a" ).startsWith( "403 " ) );
        // An unknown user id is answered with 400 and an error object.
        assertTrue( handler( "gettasksofuser", "{\"userId\":\"" + GUID.generateNew() + "\"}" ).startsWith( "400 {\"error\":" ) );
    }

    /** @return the history of the task, waiting up to 10 s for a finished run if one is expected */
    private String history( String id, boolean run ) throws Exception {
        String task = "";
        // At most 50 tries: with run set, each try is followed by 200 ms, so about 10 s, until
        // "end" appears; without it, the first 200 answer ends the loop and no time is spent
        // sleeping.
        for( int i = 0; i < 50 && !( task.contains( "\"end\":" ) || !run && task.startsWith( "200 " ) ); i++, Thread.sleep( run ? 200 : 0 ) ) {
            task = send( "api/taskplanner/task/" + id, null, ADMIN );
        }
        // Cuts from "history": to the first ']' after it, e.g. "history":[] when there are no
        // runs.
        return task.substring( task.indexOf( "\"history\":" ), task.indexOf( ']', task.indexOf( "\"history\":" ) ) + 1 );
    }

    @Test
    void executionHistoryIsBackedUpAndRestored() throws Exception {
        start();
        String id = add( "{\"name\":\"run\",\"jobs\":[{\"id\":\"test.results\",\"properties\":{\"text\":\"x\"}}]}", ADMIN );
        send( "api/taskplanner/task/" + id + "/execute", null, ADMIN );
        String history = history( id, true );
        assertTrue( history.contains( "\"end\":" ), history );

        // An empty body makes send use POST.
        String backup = send( "maintenance/backup", "", ADMIN );
        // The backup names its zip and lists, under taskplanner.executionhistory, what it saved.
        assertTrue( backup.matches( "200 \\{\"file\":\"backup-[-\\d]+\\.zip\",\"details\":\\{\"taskplanner.executionhistory\":\\[\".+\"]}}" ), backup );
        host.stop();
        // Removing the history while the host is stopped gives an empty history after restart, so
        // the restore below is what brings it back.
        IOFunctions.deleteDir( data.resolve( "persistence/taskplanner/executionhistory" ) );
        start();
        assertEquals( "\"history\":[]", history( id, false ) );

        // Index 13 is just past the prefix 200 {"file":", and the name ends with .zip.
        String file = backup.substring( 13, backup.indexOf( ".zip" ) + 4 );
        assertEquals( "200 {\"taskplanner.executionhistory\":\"restored\"}", send( "maintenance/restore", "{\"file\":\"" + file + "\"}", ADMIN ) );
        // The history is compared only after a restart, so it is checked as the planner loads it
        // at start.
        host.stop();
        start();
        assertEquals( history, history( id, false ) );
    }

    @Test
    void storedTasksWithOldActionsAreMigratedAtStart() throws Exception {
        start();
        // The setup wizard's activation data must say that enabling taskplanner.webapi needs
        // webapi.core.
        assertTrue( ServerPluginManager.getInstance().get( PluginActivationInformation.class ).stream()
                        .anyMatch( info -> List.of( "webapi.core" ).equals( info.getPluginsToActivate( Map.of( "taskplanner.webapi", true ) ) ) ) );
        String dir = out.toString().replace( '\\', '/' );
        String id = add( "{\"name\":\"old\",\"resultactions\":[{\"id\":\"result.savefile\",\"properties\":{\"destination\":\"" + dir + "\",\"filenameformat\":\"[filename]\"}},"
                        + "{\"id\":\"result.email\",\"properties\":{\"prop_receiver\":\"a@127.0.0.1\",\"prop_subject\":\"s\",\"prop_message\":\"<HTML>hi\"}}]}", ADMIN );
        host.stop();
        // the actions as an older version stored them
        Path tasks = data.resolve( "persistence/usersandgroups/binary/taskplannerusertasks/00000000000000000000000000000001" );
        String stored = Files.readString( tasks );
        // Rewrites the actions into the older form: id result.filesystem, key destinationDir, and
        // no prop_plaintext, including its leading comma.
        Files.writeString( tasks, stored.replace( "result.savefile", "result.filesystem" ).replace( "\"destination\"", "\"destinationDir\"" ).replaceAll( ",?\"prop_plaintext\":\"\\w+\"", "" ) );
        assertTrue( Files.readString( tasks ).contains( "result.filesystem" ) && !Files.readString( tasks ).contains( "prop_plaintext" ) );

        start();
        String task = send( "api/taskplanner/task/" + id, null, ADMIN );
        // After start the old id and key are mapped back to result.savefile and destination.
        assertTrue( task.contains( "{\"id\":\"result.savefile\",\"properties\":{\"destination\":\"" + dir + "\"" ), task );
        // The missing prop_plaintext is filled with "false".
        assertTrue( task.contains( "\"prop_plaintext\":\"false\"" ), task );
        // The migration is also written back to the stored file, not only applied in memory.
        assertTrue( Files.readString( tasks ).contains( "\"prop_plaintext\":\"false\"" ) && !Files.readString( tasks ).contains( "result.filesystem" ) );
    }

    /** @return the notifications of the user by their group, waiting up to 10 s for the group given */
    @SuppressWarnings( "unchecked" )
    private Map<String, Object> notification( String login, String group ) throws Exception {
        Map<String, Map<String, Object>> byGroup = Map.of();
        // Polls up to 50 times at 200 ms until a notification with the grouping key appears.
        for( int i = 0; i < 50 && !byGroup.containsKey( group ); i++, Thread.sleep( 200 ) ) {
            String answer = send( "notifications", null, login );
            assertTrue( answer.startsWith( "200 " ), answer );
            List<Map<String, Object>> all = new Gson().fromJson( answer.substring( 4 ), List.class );
            // The merge keeps the later of two notifications with the same key instead of throwing
            // on the duplicate.
            byGroup = all.stream().collect( Collectors.toMap( n -> (String)n.get( "groupingKey" ), n -> n, ( a, b ) -> b ) );
        }
        // Null when the group never appeared within the wait.
        return byGroup.get( group );
    }

    @Test
    void failingTaskSendsTheErrorNotificationToItsAdministrator() throws Exception {
        start();
        // The fail property makes the job throw with "out of paper".
        String id = add( "{\"name\":\"broken\",\"jobs\":[{\"id\":\"test.results\",\"properties\":{\"fail\":\"out of paper\"}}]}", ADMIN );
        send( "api/taskplanner/task/" + id + "/execute", null, ADMIN );

        Map<String, Object> error = notification( ADMIN, "taskplanner.notification.error" );
        assertEquals( "Task \"broken\" failed", error.get( "title" ) );
        assertEquals( true, error.get( "critical" ) );
        assertTrue( ( (String)error.get( "message" ) ).contains( "out of paper" ), error.toString() );
        assertEquals( "taskplanner/" + id, error.get( "targetUrl" ) );
        String task = send( "api/taskplanner/task/" + id, null, ADMIN );
        // The task's errors hold the same message as the notification, JSON-escaped through Gson
        // for the comparison.
        assertTrue( task.contains( "\"errors\":[" + new Gson().toJson( error.get( "message" ) ) + "]" ), task + " " + error );
        assertEquals( "The task \"broken\" ended with errors.", notification( ADMIN, "taskplanner.notification.status" ).get( "message" ) );
    }

    private List<String> deletionMessages( GUID user ) {
        // Collects, from every registered provider, the messages for this user, dropping providers
        // that have nothing to say.
        return ServerPluginManager.getInstance().get( UserDeletionMessageProvider.class ).stream()
                        .map( provider -> provider.getUserDeletionMessage( FileUserManager.get().getUserAccount( user ) ) ).filter( Objects::nonNull ).collect( Collectors.toList() );
    }

    @Test
    void deactivatedOwnerWarnsTheAdministratorsAndDeletedOwnerLosesTheTasks() throws Exception {
        start();
        GUID alice = FileUserManager.get().createUserAccount( "alice", "a", TaskPlanner.PERMISSION_TASKPLANNER );
        GUID bob = FileUserManager.get().createUserAccount( "bob", "b", TaskPlanner.PERMISSION_TASKPLANNER );
        add( "[{\"name\":\"one\"},{\"name\":\"two\"}]", "alice:a" );
        // bob owns no tasks, so no provider adds a message.
        assertEquals( List.of(), deletionMessages( bob ) );

        // Deactivating the owner of two tasks must warn the administrator with that count.
        FileUserManager.get().setActive( alice, false );
        Map<String, Object> warning = notification( ADMIN, "taskplanner.notification.warning" );
        assertEquals( "User \"alice\" was deactivated", warning.get( "title" ) );
        assertEquals( "The deactivated user owns 2 task(s). They will not run while the user is deactivated.", warning.get( "message" ) );
        // The warning's id is the deactivated user's id.
        assertEquals( alice.toString(), warning.get( "id" ) );

        assertEquals( List.of( "This user owns 2 task(s) of the Task Planner. They will be deleted with the user." ), deletionMessages( alice ) );
        assertTrue( send( "api/taskplanner/list/all", null, ADMIN ).contains( "\"name\":\"two\"" ) );
        // Deleting the owner removes both tasks; the restart below shows that the removal is
        // persisted.
        FileUserManager.get().deleteUserAccount( alice );
        assertEquals( "200 []", send( "api/taskplanner/list/all", null, ADMIN ) );
        host.stop();
        start();
        assertEquals( "200 []", send( "api/taskplanner/list/all", null, ADMIN ) );
    }

    private static final List<String> PAGES = List.of( "taskplanner.series.json", "taskplanner.action.email", "taskplanner.action.savefile",
                                                       "taskplanner.trigger.filechange", "taskplanner.trigger.serverstop" );

    /** @return the pages that the registered help provider "taskplanner" shows to the user */
    private static List<String> visiblePages( GUID user ) throws Exception {
        // helpKey is private, so reflection identifies the provider registered for "taskplanner".
        Field key = HelpProviderImpl.class.getDeclaredField( "helpKey" );
        key.setAccessible( true );
        for( HelpProviderImpl provider : ServerPluginManager.getInstance().get( HelpProviderImpl.class ) ) {
            if( "taskplanner".equals( key.get( provider ) ) ) {
                // Visibility depends on the current user, so it is checked inside that user's
                // scope.
                try( UserAccountScope scope = UserAccountScope.create( user ) ) {
                    return PAGES.stream().filter( page -> provider.isVisible( () -> page ) ).collect( Collectors.toList() );
                }
            }
        }
        // Reached only when no provider has the key; the null then fails the test's assertEquals.
        return null;
    }

    @Test
    void helpPagesOfComponentsTheUserCannotUseAreHidden() throws Exception {
        start();
        GUID alice = FileUserManager.get().createUserAccount( "alice", "a", TaskPlanner.PERMISSION_TASKPLANNER );
        GUID guest = FileUserManager.get().createUserAccount( "guest", "g" );
        // The master account sees all five pages, a user without the planner permission sees none.
        assertEquals( PAGES, visiblePages( UserManager.MASTER_ACCOUNT_ID ) );
        // saving files and watching files need the configuration permission, as does the server stop trigger
        assertEquals( PAGES.subList( 0, 2 ), visiblePages( alice ) );
        assertEquals( List.of(), visiblePages( guest ) );
    }
}
