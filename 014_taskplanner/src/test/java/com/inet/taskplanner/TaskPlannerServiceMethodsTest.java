/*
 * Exercises the Task Planner servlet's JSON service methods through the tp helper inherited from
 * TaskPlannerPage.Tests. The helper's call answers the status code, a space and the body as one
 * string, so each check is a prefix, contains or regex test on that text. Tasks are created with
 * tp.save and read back through taskdetails, so most tests follow the pattern save, act, then read
 * details. Runs are asynchronous, so awaitRun polls a task's history until its newest run matches
 * a regex. Some tests register extra instances, a template or a field list generator, on the
 * ServerPluginManager before calling the method that looks them up.
 */
package com.inet.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinitionImpl;
import com.inet.usersandgroups.api.user.FileUserManager;

/**
 * The service methods of the TaskPlannerServlet the plug-in registered, called in-process as the administrator, and
 * the page they belong to.
 */
class TaskPlannerServiceMethodsTest extends TaskPlannerPage.Tests {

    /**
     * A missing task gives 400 with the error message, as the check after deletetask shows.
     */
    private String details( String id ) throws Exception {
        return tp.call( "taskplanner.taskdetails", "{\"id\":\"" + id + "\"}" );
    }

    /** @return the latest run in the task's details once the condition holds for it */
    private String awaitRun( String id, String condition ) throws Exception {
        // Polls every 100 ms for up to 10 s; the sleep sits in the loop's update clause, so it
        // runs only after a failed attempt.
        for( long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep( 100 ) ) {
            // Captures the first object of the history array, the latest run; [^}]* stops at the
            // first closing brace, so this holds only while a run object has no nested object.
            Matcher run = Pattern.compile( "\"history\":\\[(\\{[^}]*})" ).matcher( details( id ) );
            // matches needs the condition to cover the whole run object, which is why the callers'
            // patterns begin with or contain .* around the parts they check.
            if( run.find() && run.group( 1 ).matches( condition ) ) {
                return run.group( 1 );
            }
        }
        // One last details call puts the task's current state into the failure message.
        throw new AssertionError( "no run " + condition + ": " + details( id ) );
    }

    @Test
    void savetaskCreatesAndUpdatesTheTaskThatTaskdetailsAndGroupsShow() throws Exception {
        String id = tp.save( "first" );
        String details = details( id );
        // The details must start with the task's own id and also carry the job id and the
        // availableKeys block that lists the trigger keys.
        assertTrue( details.startsWith( "200 {\"task\":{\"id\":\"" + id + "\"" ) && details.contains( "\"name\":\"first\"" ) && details.contains( "\"id\":\"test.results\"" )
                        && details.contains( "\"availableKeys\":{\"triggers\":[" ), details );
        String job = "{\"id\":\"test.results\",\"properties\":{\"text\":\"second\"},\"conditionproperties\":{}}";
        // Passing an existing id to savetask updates that task in place; the answer echoes the
        // same id rather than a new one.
        assertEquals( "200 {\"id\":\"" + id + "\"}", tp.call( "taskplanner.savetask", tp.task( id, "second", "group2", job ) ) );
        assertTrue( details( id ).contains( "\"name\":\"second\"" ) );
        // Only group2 is listed, the group the update gave the task.
        assertEquals( "200 [\"group2\"]", tp.call( "taskplanner.groups", null ) );
        // A null id with an empty name is refused with 400 and the localized noname message.
        assertEquals( "400 " + TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.error.savetask.noname" ), tp.call( "taskplanner.savetask", tp.task( null, "", "", job ) ) );
    }

    @Test
    void fieldsOfAComponentAreLoadedValidatedAndUpdated() throws Exception {
        String id = tp.save( "fields" );
        // loadfields needs the component id, its type and the task id; the time trigger's fields
        // include start.day and the save-file result's fields include destination.
        String fields = tp.call( "taskplanner.loadfields", "{\"id\":\"trigger.time\",\"type\":\"trigger\",\"taskId\":\"" + id + "\"}" );
        assertTrue( fields.startsWith( "200 {\"fields\":[" ) && fields.contains( "\"key\":\"start.day\"" ), fields );
        assertTrue( tp.call( "taskplanner.loadfields", "{\"id\":\"result.savefile\",\"type\":\"result\",\"taskId\":\"" + id + "\"}" ).contains( "\"key\":\"destination\"" ) );
        String trigger = "\"id\":\"trigger.time\",\"type\":\"trigger\",\"taskid\":\"" + id + "\",\"properties\":";
        // The current time in milliseconds, as a quoted string, serves as both start day and start
        // time.
        String now = "\"" + System.currentTimeMillis() + "\"";
        String daily = "{\"start.day\":" + now + ",\"start.time\":" + now + ",\"repeat.select\":\"DAILY\"}";
        // Valid settings answer 200 with a null body.
        assertEquals( "200 null", tp.call( "taskplanner.validatesettings", "{" + trigger + daily + "}" ) );
        // The same trigger without start.day fails validation with 400 and the noStartDay message.
        String invalid = tp.call( "taskplanner.validatesettings", "{" + trigger + "{\"start.time\":" + now + ",\"repeat.select\":\"DAILY\"}}" );
        assertTrue( invalid.startsWith( "400 " ) && invalid.contains( TaskPlannerServerPlugin.MSG.getMsg( "trigger.time.error.noStartDay" ) ), invalid );
        // updatesettings echoes the requestID it was sent (7 here) as the last member, after the
        // properties with the computed label.summary, so a caller can pair answers with requests.
        String updated = tp.call( "taskplanner.updatesettings", "{\"requestID\":7," + trigger + daily + "}" );
        assertTrue( updated.startsWith( "200 {\"properties\":{" ) && updated.contains( "\"label.summary\":\"" ) && updated.endsWith( ",\"requestID\":7}" ), updated );
    }

    @Test
    void createtaskwithtemplateAddsACopyOfTheTemplateWithLocalizedProperties() throws Exception {
        // The template task has one results job whose text is a message key; text is named in the
        // template's last argument, and the details check expects the copy to hold that key's
        // translation from MSG.
        TaskDefinition template = new TaskDefinition( "template" );
        template.addJob( new JobDefinition( "test.results", new HashMap<>( Map.of( "text", "taskplannerModuleName" ) ) ) );
        ServerPluginManager.getInstance().register( TaskTemplateDefinition.class,
                        new TaskTemplateDefinitionImpl( "test.template", TaskPlannerServerPlugin.MSG, "taskplannerModuleName", "taskplannerModuleDescription", template, List.of( "text" ) ) );
        String answer = tp.call( "taskplanner.createtaskwithtemplate", "{\"templateKey\":\"test.template\",\"name\":\"copy\",\"description\":\"d\",\"group\":\"g\"}" );
        // lookingAt anchors the pattern at the start of the answer, and the group captures the new
        // task's id for the details call.
        Matcher id = Pattern.compile( "200 \\{\"task\":\\{\"id\":\"(\\w+)\"" ).matcher( answer );
        assertTrue( id.lookingAt() && answer.contains( "\"name\":\"copy\"" ), answer );
        String details = details( id.group( 1 ) );
        // The copy keeps the group from the request and holds the translated text instead of the
        // key.
        assertTrue( details.contains( "\"group\":\"g\"" ) && details.contains( "\"text\":\"" + TaskPlannerServerPlugin.MSG.getMsg( "taskplannerModuleName" ) + "\"" ), details );
    }

    @Test
    void activateExecuteCancelAndDeleteActOnTheTask() throws Exception {
        String id = tp.save( "run" );
        // activatetask answers 200 null, and the active flag in the details follows each call.
        assertEquals( "200 null", tp.call( "taskplanner.activatetask", "{\"id\":\"" + id + "\",\"active\":true}" ) );
        assertTrue( details( id ).contains( "\"active\":true" ) );
        tp.call( "taskplanner.activatetask", "{\"id\":\"" + id + "\",\"active\":false}" );
        assertTrue( details( id ).contains( "\"active\":false" ) );

        // executetask returns at once; awaitRun then waits for a run with no errors, full progress
        // and no longer cancelable, after which out/run/run.txt holds the task name.
        assertEquals( "200 null", tp.call( "taskplanner.executetask", "{\"id\":\"" + id + "\"}" ) );
        awaitRun( id, ".*\"errorCount\":0,.*\"progress\":100,\"cancelable\":false}" );
        assertEquals( "run", Files.readString( out.resolve( "run" ).resolve( "run.txt" ) ) );

        // A sleep of 60000 ms keeps this run busy, so it can be caught while it is still
        // cancelable.
        String waiting = tp.save( "wait", "{\"id\":\"test.results\",\"properties\":{\"sleep\":\"60000\"}}" );
        tp.call( "taskplanner.executetask", "{\"id\":\"" + waiting + "\"}" );
        String running = awaitRun( waiting, ".*\"cancelable\":true}" );
        // The run object begins with {"executionId":", which is 16 characters, so the id runs from
        // index 16 up to the quote before "start".
        String execution = running.substring( 16, running.indexOf( "\",\"start\"" ) );
        // Cancelling needs both the task id and the execution id; the cancelled run then ends with
        // errorCount 1 and is no longer cancelable.
        assertEquals( "200 null", tp.call( "taskplanner.canceltask", "{\"id\":\"" + waiting + "\",\"executionId\":\"" + execution + "\"}" ) );
        awaitRun( waiting, "\\{\"executionId\":\"" + execution + "\",.*\"errorCount\":1,.*\"cancelable\":false}" );

        assertEquals( "200 null", tp.call( "taskplanner.deletetask", "{\"id\":\"" + id + "\"}" ) );
        // After deletetask, the details call fails with 400 and the does-not-exist message.
        assertEquals( "400 " + TaskPlannerServerPlugin.MSG.getMsg( "error.taskdoesnotexist" ), details( id ) );
    }

    @Test
    void viewoptionsAreKeptInTheUserFieldAndSelectInputGivesAChunkOfTheEntries() throws Exception {
        // The pollingID none names no open page; the view options are still stored in the
        // administrator's user field as one JSON string.
        assertEquals( "200 null", tp.call( "taskplanner.viewoptions", "{\"pollingID\":\"none\",\"viewOptions\":{\"filtering_displayAllUser\":\"false\",\"sort\":\"name\"}}" ) );
        assertEquals( "{\"filtering_displayAllUser\":\"false\",\"sort\":\"name\"}", FileUserManager.get().getUserAccount( tp.admin ).getValue( TaskPlannerServerPlugin.USERFIELD_TASKPLANNERVIEWOPTIONS ) );

        // 25 entries, v0 to v24, served for the field type test.list.
        List<DataEntry> entries = new ArrayList<>();
        for( int i = 0; i < 25; i++ ) {
            entries.add( new DataEntry( "v" + i, "Entry " + i, null, 0 ) );
        }
        ServerPluginManager.getInstance().register( TaskFieldListGenerator.class, new TaskFieldListGenerator() {
            @Override
            public List<DataEntry> getEntriesFor( String fieldTypeID ) {
                // This generator gives null for every other field type.
                return fieldTypeID.equals( "test.list" ) ? entries : null;
            }

            @Override
            public List<Field> generateFilterableFieldList() {
                return List.of();
            }
        } );
        // With currentSize 20 and chunkSize 10, only entries 20 to 24 remain, so the chunk starts
        // at v20, holds none before it, and totalCount stays 25.
        String chunk = tp.call( "selectinput_getdata", "{\"inputFieldId\":\"test.list\",\"chunkSize\":10,\"currentSize\":20,\"filter\":\"\",\"customvalue\":\"\"}" );
        assertTrue( chunk.startsWith( "200 {\"entries\":[{\"value\":\"v20\",\"label\":\"Entry 20\"" ) && chunk.contains( "\"v24\"" ) && !chunk.contains( "\"v19\"" )
                        && chunk.endsWith( "],\"totalCount\":25}" ), chunk );
    }

    @Test
    void iconIsServedOnGetAsImage() throws Exception {
        // One trigger icon and one series icon with an empty id.
        for( String icon : new String[] { "taskplanner.icon?type=trigger&id=trigger.time", "taskplanner.icon?type=serie&id=" } ) {
            TaskPlannerPage.Answer answer = tp.request( tp.admin, "GET", icon, null );
            assertEquals( "image/png", answer.type(), icon );
            // ISO-8859-1 maps each byte to one char, so the first four bytes are compared with the
            // start of the PNG signature.
            assertEquals( "\u0089PNG", new String( answer.body(), 0, 4, StandardCharsets.ISO_8859_1 ) );
        }
    }

    @Test
    void aTaskOfAnotherUserIsRefused() throws Exception {
        String id = tp.save( "admins" );
        // A second user with the task planner permission who does not own the administrator's
        // task.
        GUID user = FileUserManager.get().createUserAccount( "user", "user", TaskPlanner.PERMISSION_TASKPLANNER );
        // Reading, running or deleting another user's task is each refused with 403.
        for( String method : new String[] { "taskplanner.taskdetails", "taskplanner.executetask", "taskplanner.deletetask" } ) {
            TaskPlannerPage.Answer answer = tp.request( user, "POST", method, "{\"id\":\"" + id + "\"}" );
            assertEquals( 403, answer.status(), method + ": " + answer );
        }
        String update = tp.task( id, "taken", "", "{\"id\":\"test.results\",\"properties\":{\"text\":\"x\"}}" );
        // Overwriting the administrator's task is refused too, while the same user may save a new
        // task of its own with a null id.
        assertEquals( 403, tp.request( user, "POST", "taskplanner.savetask", update ).status() );
        assertTrue( tp.request( user, "POST", "taskplanner.savetask", tp.task( null, "own", "", "{\"id\":\"test.results\",\"properties\":{\"text\":\"x\"}}" ) ).toString().startsWith( "200 " ) );
        // The refused update left the administrator's task name unchanged.
        assertTrue( details( id ).contains( "\"name\":\"admins\"" ) );
    }

    @Test
    void thePageLoadsTheCombinedScriptsBehindTheLicenceCheck() throws Exception {
        // This request is sent to the host directly with the admin log-in and is answered 403,
        // while the page requested through tp below is served.
        assertTrue( PlannerHost.send( "GET", "taskplanner", null, "admin:secret" ).startsWith( "403 " ) );

        // The page sets its base to /taskplanner/, loads the single taskplanner.js and binds
        // TaskPlannerController.
        String page = tp.request( tp.admin, "GET", null, null ).toString();
        assertTrue( page.startsWith( "200 <!DOCTYPE html>" ) && page.contains( "<base href=\"/taskplanner/\">" ) && page.contains( "<script src=\"taskplanner.js\"></script>" )
                        && page.contains( "ng-controller=\"TaskPlannerController\"" ), page );
        String js = tp.request( tp.admin, "GET", "taskplanner.js", null ).toString();
        // Each piece must be in the one combined script: the module, its directives, the socket
        // factory, the controller and the i18n object.
        for( String part : new String[] { "angular.module( 'taskplanner'", "taskplanner.directive( 'tpFields'", "taskplanner.directive( 'tpSelectField'",
                        "taskplanner.factory( 'tpSocket'", "taskplanner.controller( 'TaskPlannerController'", "window.i18n" } ) {
            assertTrue( js.contains( part ), part );
        }
        assertTrue( tp.request( tp.admin, "GET", "defaulttheme.css", null ).toString().contains( ".taskplanner" ) );
    }
}
