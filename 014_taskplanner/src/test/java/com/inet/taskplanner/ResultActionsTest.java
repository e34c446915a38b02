/*
 * Builds tasks of the test.results job, each with one result action, through the web API of a
 * started PlannerHost, and checks what each action produces. The outputs checked are mails caught
 * by a local GreenMail SMTP server, files from the save action, a follow-up task started by the
 * next-task action and printed output. The helper parts turns a mail into comparable strings, and
 * received waits for delivery. The tests also check that a cycle between tasks and an unknown
 * printer are refused with a 400 answer.
 */
package com.inet.taskplanner;

import static com.inet.taskplanner.PlannerHost.await;
import static com.inet.taskplanner.PlannerHost.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

/**
 * Each result action of the Task Planner handles the results of a task run through the web API.
 */
class ResultActionsTest extends PlannerHost.Tests {

    /** @return a task of the job test.results with the properties given and the result action given */
    private static String task( String name, String jobProperties, String action ) {
        // Unlike PlannerHost.task, this sets no triggers, so the task runs only when executed
        // through the web API, and the given action alone decides where the results go.
        return q( "{'name':'" + name + "','jobs':[{'id':'test.results','properties':" + jobProperties + "}],'resultactions':[" + action + "]}" );
    }

    private static String email( String subject, String message, boolean attach ) {
        // The boolean attach is concatenated as "true" or "false". 'filenameformat' [filename]
        // keeps each attachment under its result name.
        return "{'id':'result.email','properties':{'prop_receiver':'to@localhost','prop_cc':'cc@localhost','prop_subject':'" + subject + "','prop_plaintext':'true','prop_message':'"
                        + message + "','prop_attach_files':'" + attach + "','filenameformat':'[filename]'}}";
    }

    /** @return the texts of the parts of the mail: the body, then name=content of each attachment (each entry of a ZIP) */
    private static List<String> parts( MimeMessage mail ) throws Exception {
        List<String> parts = new ArrayList<>();
        Multipart multipart = (Multipart)mail.getContent();
        for( int i = 0; i < multipart.getCount(); i++ ) {
            BodyPart part = multipart.getBodyPart( i );
            // A part with no file name is taken as the mail body and added as its text.
            if( part.getFileName() == null ) {
                parts.add( part.getContent().toString() );
            } else if( part.getFileName().endsWith( ".zip" ) ) {
                // Each entry is prefixed "zip:" so the assertions can tell zipped files from
                // direct attachments; readAllBytes reads only the current entry.
                ZipInputStream zip = new ZipInputStream( part.getInputStream() );
                for( ZipEntry entry; ( entry = zip.getNextEntry() ) != null; ) {
                    parts.add( "zip:" + entry.getName() + "=" + new String( zip.readAllBytes(), StandardCharsets.UTF_8 ) );
                }
            } else {
                // Direct attachments are read as raw bytes and decoded as UTF-8, giving entries
                // such as "one.txt=1".
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                part.getInputStream().transferTo( content );
                parts.add( part.getFileName() + "=" + content.toString( StandardCharsets.UTF_8 ) );
            }
        }
        return parts;
    }

    /** @return true once the server holds the count of mails (one per recipient) */
    private static boolean received( GreenMail smtp, int count ) throws InterruptedException {
        // Polls every 100 ms for at most ten seconds.
        for( long end = System.currentTimeMillis() + 10000; smtp.getReceivedMessages().length < count && System.currentTimeMillis() < end; ) {
            Thread.sleep( 100 );
        }
        // The check uses == rather than >=, so an extra mail fails the test just as a missing one
        // does.
        return smtp.getReceivedMessages().length == count;
    }

    @Test
    void emailActionSendsTheResultsAsAttachmentsOrZippedWithPlaceholdersResolved() throws Exception {
        // Port 0 with dynamicPort lets GreenMail take a free port, and the host's mail.smtp.port
        // setting is then pointed at that port.
        GreenMail smtp = new GreenMail( new ServerSetup( 0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP ).dynamicPort() );
        smtp.start();
        try {
            host = new PlannerHost( data, "mail.smtp.host=127.0.0.1", "mail.smtp.port=" + smtp.getSmtp().getPort(), "mail.sender=planner@localhost" );
            String plain = host.add( task( "plain", "{'files':'one.txt=1;two.txt=2','text':'all done'}", email( "Files [filename]", "Result: [jobresult]", true ) ) );
            host.call( "GET", "task/" + plain + "/execute", null );
            // Two mails are expected from one run because each recipient, to and cc, gets its own
            // mail.
            assertTrue( received( smtp, 2 ), host.get( plain ) );
            // POST execute runs the posted task directly without importing it first; its two mails
            // bring the total to four.
            host.call( "POST", "execute", task( "zipped", "{'files':'a/one.txt=1;b/two.txt=2'}", email( "Zipped", "See the files of [date]", true ) ) );
            assertTrue( received( smtp, 4 ) );
            MimeMessage mail = smtp.getReceivedMessages()[0];
            // The subject "Files [filename]" resolves to the first result's name, giving "Files
            // one.txt".
            assertEquals( "Files one.txt", mail.getSubject() );
            assertEquals( "to@localhost", mail.getHeader( "To", "," ) );
            assertEquals( "cc@localhost", mail.getHeader( "Cc", "," ) );
            assertEquals( "planner@localhost", mail.getFrom()[0].toString() );
            // [jobresult] resolves to the job's 'text' value "all done", and each of the two files
            // follows as its own attachment.
            assertEquals( List.of( "Result: all done", "one.txt=1", "two.txt=2" ), parts( mail ) );
            // Index 3 is the second mail of the zipped run, since the first run delivered mails 0
            // and 1.
            MimeMessage zipped = smtp.getReceivedMessages()[3];
            assertEquals( "Zipped", zipped.getSubject() );
            List<String> parts = parts( zipped );
            // [date] must be replaced by some text, so only the placeholder's absence is checked,
            // not its value.
            assertTrue( parts.get( 0 ).matches( "See the files of .+" ) && !parts.get( 0 ).contains( "[date]" ), parts.get( 0 ) );
            // With the files in folders a/ and b/, the attachments arrive as one ZIP whose entries
            // keep those paths.
            assertEquals( List.of( "zip:a/one.txt=1", "zip:b/two.txt=2" ), parts.subList( 1, parts.size() ) );
        } finally {
            smtp.stop();
        }
    }

    @Test
    void saveFileActionWritesTheFilesByTheFileNamePattern() throws Exception {
        host = new PlannerHost( data );
        host.call( "POST", "execute", task( "save", "{'files':'one.txt=1;two.csv=2'}",
                        "{'id':'result.savefile','properties':{'destination':'" + out + "','filenameformat':'copy_[filename]'}}" ) );
        assertEquals( "1", await( out.resolve( "copy_one.txt" ), 10000 ) );
        // A shorter wait suffices because the first file has already arrived.
        assertEquals( "2", await( out.resolve( "copy_two.csv" ), 1000 ) );
    }

    @Test
    void nextTaskActionStartsTheTaskWithTheJobResultAndRefusesACycle() throws Exception {
        host = new PlannerHost( data );
        // The next task writes its job result into next.txt, so "from first" in that file shows
        // the placeholders were passed on.
        String next = host.add( PlannerHost.task( "next", "", null, "{'files':'next.txt={jobresult}'}", out ) );
        String first = host.add( task( "first", "{'text':'from first'}", "{'id':'result.nexttask','properties':{'nexttaskid':'" + next + "','passonplaceholders':'true'}}" ) );
        host.call( "GET", "task/" + first + "/execute", null );
        assertEquals( "from first", await( out.resolve( "next.txt" ), 10000 ) );
        // The edit body is '{"id":"<next>",' followed by the task JSON without its opening brace,
        // which puts the id into the same object. Next would then start first, which starts next.
        String cycle = host.call( "POST", "task/" + next + "/edit", q( "{'id':'" + next + "'," ) + task( "next", "{}", "{'id':'result.nexttask','properties':{'nexttaskid':'" + first + "'}}" ).substring( 1 ) );
        assertEquals( q( "400 {'error':'The tasks would start each other in a loop.'}" ), cycle );
        // A task that names itself as its next task is refused with the same message.
        String self = host.call( "POST", "task/" + first + "/edit", q( "{'id':'" + first + "'," ) + task( "first", "{}", "{'id':'result.nexttask','properties':{'nexttaskid':'" + first + "'}}" ).substring( 1 ) );
        assertEquals( q( "400 {'error':'The tasks would start each other in a loop.'}" ), self );
    }

    @Test
    void printActionPrintsThePrintResultOrRefusesAPrinterThatDoesNotExist() throws Exception {
        host = new PlannerHost( data );
        // A printer name the system does not know is refused at import time, before any run.
        assertEquals( "400 {\"error\":\"The printer \\\"Nowhere\\\" does not exist.\"}",
                        host.call( "POST", "import", task( "print", "{'print':'hello'}", "{'id':'result.print','properties':{'printer':'Nowhere'}}" ) ) );
        PrintService[] printers = PrintServiceLookup.lookupPrintServices( null, null );
        if( printers.length == 0 ) { // no printer on this machine: the action offers none and refuses to be set up
            assertEquals( q( "400 {'error':'No printer is set.'}" ), host.call( "POST", "import", task( "print", "{'print':'hello'}", "{'id':'result.print','properties':{}}" ) ) );
            return;
        }
        // a virtual printer such as CUPS-PDF prints into the file
        String id = host.add( task( "print", "{'print':'hello'}", "{'id':'result.print','properties':{'printer':'" + printers[0].getName() + "','file':'" + out.resolve( "print.ps" ) + "'}}" ) );
        host.call( "GET", "task/" + id + "/execute", null );
        // The run must reach progress 100 with an empty error list; on failure the current task
        // description is shown.
        assertTrue( host.awaitTask( id, t -> t.contains( "\"progress\":100" ) ).contains( "\"errors\":[]" ), host.get( id ) );
        // The file is expected to begin with the PostScript header "%!PS".
        assertTrue( await( out.resolve( "print.ps" ), 5000 ).startsWith( "%!PS" ) );
    }
}
