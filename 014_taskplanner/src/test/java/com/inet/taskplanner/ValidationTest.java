/*
 * Posts one import per invalid component definition through the host's web API and expects each to
 * be refused with status 400 and the factory's validation message as the error. The final listing
 * checks that none of the refused imports stored a task.
 */
package com.inet.taskplanner;

import static com.inet.taskplanner.PlannerHost.q;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The web API refuses a task whose trigger, series or result action lacks a required setting, with the message of the
 * component's factory.
 */
class ValidationTest extends PlannerHost.Tests {

    @Test
    void requiredSettingLeftEmptyIsRefusedWithTheFactorysMessage() throws Exception {
        host = new PlannerHost( data );
        // Each case pairs the JSON fragment put into the imported task with the exact message
        // expected back; each fragment names one trigger, series or result action whose required
        // setting is empty, missing or zero.
        String[][] cases = { //
            { "'triggers':[{'id':'trigger.time','properties':{'start.day':'','start.time':'0','repeat.select':'NONE'}}]", "No start date is set." },
            { "'triggers':[{'id':'trigger.cron','properties':{'trigger.cron.expression':''}}]", "No cron expression is set." },
            { "'triggers':[{'id':'trigger.lowmemory','properties':{'trigger.lowmemory.threshold':'90','trigger.lowmemory.interval':'0'}}]", "The interval must be a positive number." },
            { "'triggers':[{'id':'trigger.filechange','properties':{'type':'folder'}}]", "No path is set." },
            { "'triggers':[{'id':'trigger.aftertask','properties':{'sourcetaskid':''}}]", "The ID of the task is not valid." },
            { "'series':{'id':'series.json','properties':{'file':''}}", "No JSON file or URL is set." },
            { "'series':{'id':'series.folder','properties':{}}", "No folder is set." },
            { "'resultactions':[{'id':'result.email','properties':{'prop_receiver':'a@localhost','prop_subject':'','prop_message':'m'}}]", "No subject is set." },
            { "'resultactions':[{'id':'result.savefile','properties':{'destination':''}}]", "No folder is set." },
            { "'resultactions':[{'id':'result.nexttask','properties':{'nexttaskid':''}}]", "No task is selected." } };
        for( String[] refused : cases ) {
            // The fragment is also the assertion message, so a failure names the case that was not
            // refused as expected.
            assertEquals( q( "400 {'error':'" + refused[1] + "'}" ), host.call( "POST", "import", q( "{'name':'invalid'," + refused[0] + "}" ) ), refused[0] );
        }
        // An empty list shows that no refused import left a task behind.
        assertEquals( "200 []", host.call( "GET", "list", null ) );
    }
}
