/*
 * Sends job results to a Discord webhook as one multipart/form-data POST. handle reads the
 * definition's properties, joins the names of all file results and fills the filename, date and
 * time placeholders in url, content and username. openConnection then prepares the POST,
 * sendMultipart builds the whole body in memory before writing it, and readResponse logs the reply
 * or turns an error reply into a TaskExecutionException. The volatile stopped flag, set by
 * stopRequested, is checked before each file and before the response is read.
 */
package com.inet.taskplanner.discord.action;

import com.inet.http.security.TrustAllTrustManager;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.taskplanner.discord.TaskPlannerDiscordPlugin;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Discord Result Action - Sends results to a Discord Webhook
 *
 */
public class DiscordResultAction extends ResultAction {
    /** The result action definition */
    private ResultActionDefinition definition;

    /** Result Helper */
    private ResultActionHelper helper = new ResultActionHelper();

    /**
     * Volatile so that a stop request from another thread is seen by the file loop in
     * sendMultipart and by the check in handle.
     */
    private volatile boolean stopped;

    /**
     * Ctor
     */
    public DiscordResultAction( ResultActionDefinition definition ) {
        this.definition = definition;
        this.stopped = false;
    }

    @Override
    public void handle( List<JobResultContainer> result ) throws TaskExecutionException {
        setProgress( 0 );
        Map<String, String> properties = definition.getProperties();

        // get all properties into some variables
        String url = ResultActionHelper.getNonEmptyProperty( properties, "url");
        // Defaults to "false"; parseBoolean gives true only for "true" in any case, so any other
        // value turns trusting off.
        Boolean trustall = Boolean.parseBoolean( ResultActionHelper.getNonEmptyProperty(properties, "trustall", "false") );
        String username = ResultActionHelper.getNonEmptyProperty( properties, "username");
        String content = ResultActionHelper.getNonEmptyProperty( properties, "content" );

        // find all the filenames of uploaded files
        Function<JobResultContainer, Stream<String>> f =
              new Function<JobResultContainer, Stream<String>>() {
                  // Each FILE result is cast to FileResult, so a FILE result of another type would
                  // throw ClassCastException.
                  public Stream<String> getFileNames(JobResultContainer res){
                      return res.getResults(ResultFlavor.FILE).stream()
                              .map(k -> ((FileResult)k).getFileName());
                  }
                  @Override
                  public Stream<String> apply(JobResultContainer jobResultContainer) {
                      return getFileNames(jobResultContainer);
                  }
              };
        // Keeps container order, then result order within each container, which matches the order
        // in which sendMultipart attaches the files.
        List<String> fileNames = result.stream().flatMap(f).collect(Collectors.toList());
        String files = "";
        // For example ["a.pdf", "b.csv"] becomes "a.pdf, b.csv"; with no files the placeholder
        // resolves to an empty string.
        if(fileNames.size()>0) {
            files = String.join(", ", fileNames.toArray(new String[]{}));
        }

        // resolve the placeholders
        Map<String, String> map = new HashMap<>();
        map.put("filename",  files);
        map.put("date",      helper.getCurrentDate());
        map.put("time",      helper.getCurrentTime());
        // The URL is resolved as well, so the webhook address itself may contain the same
        // placeholders as the message.
        url      = new PlaceholderResolver( url ).addMetaData( map ).resolve();
        content  = new PlaceholderResolver( content ).addMetaData( map ).resolve();
        username = new PlaceholderResolver( username ).addMetaData( map ).resolve();

        // create and set up a HTTP POST with multipart data
        HttpURLConnection con = openConnection(url, trustall, username);
        sendMultipart( con, result, username, content );
        // A stop during sending returns before the response is read, and progress is left at 0
        // instead of 100.
        if ( stopped ) {
            return;
        }
        readResponse(con );

        setProgress(100);
    }

    /**
     * Writes the payload and all file results as multipart/form-data to the connection.
     * @param con the connection to write to
     * @param result the job results whose files are attached
     * @param username the user name shown in Discord
     * @param content the message text
     * @throws TaskExecutionException if writing fails
     */
    private void sendMultipart(HttpURLConnection con, List<JobResultContainer> result, String username, String content) throws TaskExecutionException {
        try {
            // The boundary is the current time in hex; it is not checked against the file bytes.
            final String boundary = Long.toHexString(System.currentTimeMillis());
            final String CRLF = "\r\n";

            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            con.setRequestProperty("User-Agent", "HelpDesk/20.4");
            con.setRequestProperty("Accept", "*/*");
            // The request body goes out in chunks of 1024 bytes.
            con.setChunkedStreamingMode(1024);


            OutputStream httpOut;
            // The whole body is buffered here first so that its size is known before anything
            // reaches the connection.
            try (FastByteArrayOutputStream out = new FastByteArrayOutputStream()) { // for counting
                // Autoflush affects only println-style calls, not append, which is why the writer
                // is flushed by hand below.
                try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true)) {
                    writer.append("--" + boundary).append(CRLF);

                    // Put payload_json
                    HashMap<String, String> payload_json = new HashMap<String, String>() {{
                        put("content", content);
                        put("username",username);
                    }};
                    writer.append("Content-Disposition: form-data; name=\"payload_json\"").append(CRLF).append(CRLF);
                    // The payload_json part carries the message text and the display name as a
                    // single JSON object with the keys content and username.
                    writer.append(new Json().toJson(payload_json)).append(CRLF);

                    // add all the file results
                    if(result.size()>0) {
                        int i = 0;
                        for (JobResultContainer container : result) {
                            List<Result> results = container.getResults(ResultFlavor.FILE);
                            for (int i1 = 0; i1 < results.size(); i1++) {
                                // Returning here sends nothing, because the connection is written
                                // only after the body is complete; the buffers are closed by
                                // try-with-resources.
                                if (stopped) return;
                                FileResult res = (FileResult) results.get(i1);
                                writer.append("--" + boundary).append(CRLF);
                                // i counts across all containers, so the parts are named file1,
                                // file2 and so on over the whole result list, not per container.
                                writer.append("Content-Disposition: form-data; name=\"file" + (++i) + "\"; filename=\"" + res.getFileName() + "\"").append(CRLF);
                                writer.append("Content-Type: " + res.getFileContentType()).append(CRLF);
                                // Pushes the buffered header text into out, so that the raw file
                                // bytes copied directly into out come after it.
                                writer.append(CRLF).flush();
                                IOFunctions.copyData(res.getFileContent(), out);// Important before continuing with writer!
                                writer.append(CRLF); // CRLF is important! It indicates end of boundary.
                                writer.flush();
                            }
                        }
                    }
                    // End of multipart/form-data.
                    writer.append("--" + boundary + "--").append(CRLF);
                    // Without this flush, text still held by the writer would be missing from
                    // out.size() and from the bytes that are sent.
                    writer.flush();

                    // ok werte jetzt die laenge aus und setzte Content-Length.
                    int contentLength = out.size();
                    // Content-Length is set to the exact size of the buffered body.
                    con.setRequestProperty("Content-Length",""+contentLength);
                    // ok und los gehts...
                    httpOut = con.getOutputStream();
                    // The complete body is written to the connection in one step from the
                    // in-memory buffer.
                    out.writeTo(httpOut);
                    httpOut.flush();
                }
            }
        } catch(Exception e){
            // Every failure while building or writing the body, including a stream error from a
            // file result, reaches the caller as a TaskExecutionException.
            throw new TaskExecutionException(e);
        }
    }

    /**
     * Reading the input stream completes the request; HttpURLConnection throws an IOException here
     * for error statuses, and the error stream is then read to build a more detailed exception.
     */
    private void readResponse(HttpURLConnection con) throws TaskExecutionException {
        // Connection OK?
        try {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    TaskPlannerDiscordPlugin.LOGGER.info(inputLine);
                }
            }
        } catch (IOException e) {
            TaskExecutionException ioe = new TaskExecutionException(e);
            try {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()))) {
                    StringBuilder sb = new StringBuilder();
                    String inputLine;
                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine);
                    }
                    // The message is the bundle text with the response code, followed by the error
                    // body joined without line breaks; the first exception is kept as the cause.
                    ioe = new TaskExecutionException(-1, TaskPlannerDiscordPlugin.MSG.getMsg("taskplanner.discord.resulthandler.error.exception", con.getResponseCode()) + sb.toString(), ioe);
                }
            } catch (IOException ex) {
                // Attached to e, which is reachable as the cause of the exception thrown below.
                e.addSuppressed(ex);
            } catch (Throwable ex) {
                // no readable error stream, report the original failure
            }
            // Thrown in every failure path, either with the error body or, if that could not be
            // read, wrapping only the original IOException.
            throw ioe;
        }
    }

    /**
     * Open the connection to our URL with the specified options.
     * @param url
     * @param trustall
     * @param username
     * @return
     * @throws TaskExecutionException
     */
    private HttpURLConnection openConnection(String url, Boolean trustall, String username) throws TaskExecutionException {
        try {
            // A malformed address throws here and is wrapped below.
            URL requestURL = new URL(url);
            HttpURLConnection con;

            con = (HttpURLConnection) requestURL.openConnection();

            // The trustall setting is handed to TrustAllTrustManager for this connection only.
            TrustAllTrustManager.trustAllCerticates( con, trustall );

            con.setRequestMethod("POST");
            // Redirects are followed by the connection itself.
            con.setInstanceFollowRedirects(true);

            return con;
        } catch (Exception e) {
            throw new TaskExecutionException( e );
        }
    }

    @Override
    public void stopRequested()
    {
        // Only sets the flag; a body that is already being built stops before its next file, not
        // in the middle of one.
        this.stopped = true;
    }
}
