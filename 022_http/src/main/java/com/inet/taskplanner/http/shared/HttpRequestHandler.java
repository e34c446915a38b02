/*
 * Sends one or more HTTP requests described by a property map and turns each response into
 * results. execute reads the properties and picks one of three modes. With method "POST+", every
 * file input goes into one multipart POST. With no inputs left, one request is sent carrying an
 * optional string body. Otherwise one request is sent per file input, with that file as its body.
 * openConnection sets up each connection; readResponse turns the body or error body into results,
 * consulting the status code filter, which must be set before execute to take effect. The last
 * response code and the stop flag live in instance fields.
 */
package com.inet.taskplanner.http.shared;

import com.inet.http.security.TrustAllTrustManager;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.http.TaskPlannerHttpServerPlugin;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.field.PasswordField;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.ByteArrayFileResult;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.StringTextResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

public class HttpRequestHandler
{

  /**
   * factory to create the HttpURLConnection
   */
  static class UrlConnectionFactory
  {
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Connections to HTTP/s destinations are allowed and required here.")
    public HttpURLConnection createConnection(String url) throws Exception
    {
      var aURL = new URL(url);
      // Only protocols starting with "http" (http and https) get through; file, ftp and the like
      // are rejected before any connection object is created.
      if (!aURL.getProtocol().startsWith("http")) {
        throw new IllegalArgumentException("Only connections to HTTP/s destinations are allowed");
      }
      return (HttpURLConnection)aURL.openConnection();
    }
  }

  /**
   * Static and not final, so all handlers share it and replacing it changes how every
   * openConnection call creates connections.
   */
  @Nonnull
  private static UrlConnectionFactory s_connectionFactory = new UrlConnectionFactory();

  private static final ResultActionHelper            s_actionHelper          = new ResultActionHelper();

  private static final Set<String> s_allowedTextContentTypes = Set.of(
      "application/json; charset=utf-8",
      "text/xml; charset=utf-8",
      "application/javascript; charset=utf-8",
      "application/x-www-form-urlencoded");

  /**
   * Volatile so a stopRequested call from another thread is seen by the loop in forEachFileResult.
   */
  private volatile boolean stopped;

  private Map<String, String> m_properties;

  private Consumer<Float> m_progressListener;

  /**
   * Code of the most recent response read by readResponse, or 500 when the status could not be
   * read.
   */
  private int responseCode;

  /**
   * Null means no filter, so every error status ends in an exception.
   */
  private @Nullable ResponseCodeCondition statusCodeFilter;

  /**
   * @param properties the properties to use for the http call out
   * @param progressListener a consumer to update the progress
   */
  public HttpRequestHandler( Map<String, String> properties, Consumer<Float> progressListener )
  {
    m_properties = properties;
    m_progressListener = progressListener;
  }

  /**
   * Executes the http request depending on the given parameters
   *
   * @param inputs information about the inputs
   * @return JobResult object with the results
   * @throws TaskExecutionException in case of problems.
   */
  public JobResultContainer execute( List<JobResultContainer> inputs ) throws TaskExecutionException
  {
    // Works on a copy so adding the JSON input or clearing inputs below does not change the
    // caller's list.
    List<JobResultContainer> containerToUse = new ArrayList<>(inputs);
    String url = ResultActionHelper.getNonEmptyProperty( m_properties, "url" );
    // Boolean.valueOf yields true only for "true", ignoring case; anything else disables
    // trust-all.
    Boolean trustAll = Boolean.valueOf(ResultActionHelper.getNonEmptyProperty( m_properties, "trustall", "false" ));
    String username = ResultActionHelper.getNonEmptyProperty( m_properties, "username" );
    // May hold an encoded password; openConnection decodes it.
    String password = ResultActionHelper.getNonEmptyProperty( m_properties, "password" );
    String method = ResultActionHelper.getNonEmptyProperty( m_properties, "method", "GET" );
    String body = ResultActionHelper.getNonEmptyProperty( m_properties, "body");
    String postBody = ResultActionHelper.getNonEmptyProperty(m_properties, "postbody" );
    String postBodyMulti = ResultActionHelper.getNonEmptyProperty(m_properties, "postbody.multi" );

    // Multi-post mode reads its body kind from "postbody.multi", all other methods from
    // "postbody".
    String postBodyToUse = method.equals("POST+") ? postBodyMulti : postBody;
    // The body becomes an extra file input named "json", so multipart mode sends it as a form
    // field named json and per-file mode sends it as its own request.
    if ("json".equals(postBodyToUse) && !StringFunctions.isEmpty(body)) {
      containerToUse.add(new ResultContainer(Arrays.asList(new Result[]{ new JsonFileResult(body) })));
    } else if ("body".equals(postBodyToUse) && !StringFunctions.isEmpty(body)){
      // there should not be file inputs in this case
      containerToUse.clear();
    } else {
     // In every other case the string body is dropped, so writeStringBody sends nothing.
     body = null;
    }

    ArrayList<String[]> headers = new ArrayList<>();
    String headerString = ResultActionHelper.getNonEmptyProperty( m_properties, "headers");
    // The headers property is a JSON array of string pairs, for example [["X-Key","v"],["",""]].
    if( !headerString.isEmpty())
    {
      headers = new Json().fromJson( headerString, new JsonParameterizedType(ArrayList.class, new Type[]{ String[].class }) );
      if( headers != null )
      {
        // Removes rows that are empty or hold only empty strings; rows of the wrong length survive
        // here and are skipped in openConnection.
        headers.removeIf(element -> {
          if (element.length == 0) {
            return true;
          }
          boolean allElementsEmpty = true;
          for (String e : element) {
            if (!StringFunctions.isEmpty(e)) {
              allElementsEmpty = false;
              break;
            }
          }
          if (allElementsEmpty) {
            return true;
          }
          return false;
        });
      }
    }

    // Containers without any flavor are not counted as inputs; if all are removed, the no-input
    // branch runs.
    containerToUse.removeIf(r -> r.getFlavors().isEmpty());

    List<Result> results = new ArrayList<>();
    if ("POST+".equals(method)) {
      // No single file name applies here, so placeholders resolve against an empty name.
      String resolvedUrl = s_actionHelper.resolvePlaceholder("", url);
      TaskPlannerHttpServerPlugin.LOGGER.debug("Calling HTTP URL (Multi Post): " + resolvedUrl);
      HttpURLConnection http = HttpRequestHandler.openConnection(resolvedUrl, trustAll, username, password, "POST", headers);

      // In case there is no file result, there should be no body written.
      forEachFileResult(containerToUse, new MultipartFileWriter(http));
      // Reading the response completes the request, so it must come after all parts have been
      // written.
      results.addAll(readResponse(http));

    } else if (containerToUse.size() == 0) {
      // no input
      String resolvedUrl = s_actionHelper.resolvePlaceholder("", url);
      TaskPlannerHttpServerPlugin.LOGGER.debug("Calling HTTP URL (Single): " + resolvedUrl);
      HttpURLConnection http = HttpRequestHandler.openConnection(resolvedUrl, trustAll, username, password, method, headers);
      writeStringBody(http, body);
      // A single request has no steps in between, so progress jumps straight to 100.
      m_progressListener.accept(100f);
      results.addAll(readResponse(http));

    } else {
      // headers is reassigned above and therefore not effectively final, and a lambda may only
      // capture effectively final locals.
      final ArrayList<String[]> headersToUse = headers;
      forEachFileResult(containerToUse, (fileResult, isLast) -> {
        // Placeholders resolve against each file's own name, so each file can go to a different
        // URL.
        String urlLambda = s_actionHelper.resolvePlaceholder(fileResult.getFileName(), url);
        TaskPlannerHttpServerPlugin.LOGGER.debug("Calling HTTP URL (Each): " + urlLambda);
        HttpURLConnection http = HttpRequestHandler.openConnection(urlLambda, trustAll, username, password, method, headersToUse);
        writeFileBody(http, fileResult);
        // Responses are collected in input order; a failing request throws and the remaining files
        // are not sent.
        results.addAll(readResponse(http));
      });
    }
    return new ResultContainer(results);
  }

  /**
   * Executes the consumer for each {@link FileResult}.
   *
   * @param inputs the input jobs
   * @param consumer the consumer job
   * @throws TaskExecutionException
   */
  private void forEachFileResult( List<JobResultContainer> inputs, FileResultConsumer consumer ) throws TaskExecutionException
  {
    // Container i owns the progress slice from 100*i/n to 100*(i+1)/n, split evenly among its
    // files. For n=3 and i=1 the slice is 33 to 66; with two files, the first reports 33+33*1/2=49
    // and the second 66.
    for( int i = 0 ; i < inputs.size() ; i++ )
    {
      int progressStart = (100 * i) / inputs.size();
      int progressCurrent = (100 * (i + 1)) / inputs.size();
      JobResultContainer inputContainer = inputs.get( i );

      List<FileResult> fileResults = inputContainer.getResults(ResultFlavor.FILE);
      for (int j = 0; j < fileResults.size(); j++) {
        FileResult fileResult = fileResults.get(j);
        // On stop, the remaining files are skipped; requests already sent are not undone.
        if (stopped) {
          return;
        }
        // True only for the last file of the last container, which tells the multipart writer to
        // close the body.
        boolean isLast = (i+1) == inputs.size() && (j+1) == fileResults.size();
        consumer.accept(fileResult, isLast);

        m_progressListener.accept( (float)(progressStart + (progressCurrent - progressStart) * (j+1) / fileResults.size()) );
      }
    }
  }

  /**
   * Write the file connent to the http body
   *
   * @param http the connection
   * @param fileResult the file to copy
   * @throws TaskExecutionException
   */
  private void writeFileBody(@Nonnull HttpURLConnection http, @Nullable FileResult fileResult) throws TaskExecutionException
  {
    try {
      // A null file sends the request without a body.
      if (fileResult != null) {
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", fileResult.getFileContentType());
        long size = fileResult.getFileSize();
        // A known positive size uses fixed-length streaming; an unknown or zero size falls back to
        // 1024-byte chunks. Either mode must be set before getOutputStream is called.
        if (size > 0) {
          http.setFixedLengthStreamingMode(size);
        } else {
          http.setChunkedStreamingMode(1024);
        }
        // Closing the stream ends the request body, so the response can be read afterwards.
        try (OutputStream os = http.getOutputStream()) {
          IOFunctions.copyData(fileResult.getFileContent(), os);
        }
      }
    } catch (Exception e) {
     throw new TaskExecutionException(e);
    }
  }

  /**
   * Write the string content to the http body
   *
   * @param http the connection
   * @param content the content to write
   * @throws TaskExecutionException
   */
  private void writeStringBody(@Nonnull HttpURLConnection http, @Nullable String content) throws TaskExecutionException
  {
    try {
      // A null or empty string sends no body, and setDoOutput stays unset.
      if (content != null && !StringFunctions.isEmpty(content)) {
        http.setDoOutput(true);
        try (OutputStream os = http.getOutputStream()) {
          os.write(content.getBytes(StandardCharsets.UTF_8));
        }
      }
    } catch (Exception e) {
     throw new TaskExecutionException(e);
    }
  }

  private static HttpURLConnection openConnection( String urlString,
                                                   Boolean trustAll,
                                                   String username,
                                                   String password,
                                                   String method,
                                                   ArrayList<String[]> headers ) throws TaskExecutionException
  {
    try
    {
      HttpURLConnection http = s_connectionFactory.createConnection(urlString);

      // Only when the "trustall" property is true is the connection handed to
      // TrustAllTrustManager, before anything is sent.
      if( trustAll.booleanValue() )
      {
        TrustAllTrustManager.trustAllCerticates( http, true);
      }

      http.setRequestMethod( method );
      http.setInstanceFollowRedirects( true );
      // Timeouts are in milliseconds: 10 seconds to connect, 30 seconds for each read.
      http.setConnectTimeout( 10000 );
      http.setReadTimeout( 30000 );
      if (headers != null && !headers.isEmpty())
      {
        for( String[] entry : headers )
        {
          // Only two-element rows with a non-empty key and value become headers; all others are
          // ignored without error.
          if (entry.length == 2) {
            String key = entry[0];
            String value = entry[1];
            if (!StringFunctions.isEmpty(key) && !StringFunctions.isEmpty(value)) {
              http.setRequestProperty(key, value);
            }
          }
        }
      }

      // decode password; a password that does not decode is used as given
      if( !password.isEmpty() )
      {
        try
        {
          // A password that fails to decode keeps its given value.
          password = PasswordField.decodePassword( password );
        }
        catch( IOException ex )
        {
          // given as plain text
        }
      }

      // Username "u" with password "p" gives "Basic dTpw", the Base64 of "u:p". A username alone
      // still sends "u:". Because this runs after the custom headers, it replaces any
      // Authorization header given there.
      if( !username.isEmpty() || !password.isEmpty() )
        http.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( (username + ":" + password).getBytes( StandardCharsets.UTF_8 ) ) );

      return http;
    }
    catch( Exception ex )
    {
      throw new TaskExecutionException(ex);
    }
  }

  private boolean isTextContentType( String contentType )
  {
    if( contentType == null )
    {
      return false;
    }
    // For example, "Application/JSON; charset=UTF-8" becomes "application/json;charset=utf-8" and
    // matches exactly. "application/json" matches because an entry starts with it followed by ";".
    // "text/html" matches by prefix.
    String normalized = contentType.toLowerCase( Locale.ROOT ).replace( " ", "" );
    return normalized.startsWith("text/") ||
         s_allowedTextContentTypes.stream().map(t -> t.replace(" ", ""))
             .anyMatch(t -> t.equals(normalized) || t.startsWith(normalized + ";"));
  }

  private String getFileName(HttpURLConnection connection )
  {
    String contentDisposition = connection.getHeaderField( "Content-Disposition" );

    // For a header such as attachment; filename="a.pdf", the name is a.pdf with quotes removed.
    if( contentDisposition != null && contentDisposition.contains( "filename" ) )
    {
      String[] parts = contentDisposition.split( ";" );
      for( String part : parts )
      {
        if( part.trim().startsWith( "filename" ) )
        {
          return part.split( "=" )[1].trim().replace( "\"", "" );
        }
      }
    }

    // Without a filename, the last path segment of the URL is used; a URL ending in "/" gives an
    // empty name.
    String urlString = connection.getURL().toString();
    return urlString.substring( urlString.lastIndexOf( '/' ) + 1 );
  }

  private List<Result> readResponse( HttpURLConnection http ) throws TaskExecutionException
  {
    // Preset so that a failed getResponseCode call leaves 500 in place.
    responseCode = 500;
    try
    {
      responseCode = http.getResponseCode();
    }
    catch( IOException ex )
    {
      // ignore, catched below with same handling
    }

    // For error statuses HttpURLConnection throws an IOException here, so error bodies are handled
    // in the catch block.
    try (InputStream is = http.getInputStream()) {
      return readResults(http, is);

    } catch (IOException ex ) {

      List<String> errorAnswer = new ArrayList<>();
      TaskExecutionException err = new TaskExecutionException(ex);
      try(InputStream is = http.getErrorStream()) {
        if (is != null) {
          List<Result> errorResults = readResults(http, is);
          // A status the filter allows turns the error body into normal results instead of an
          // exception.
          if (statusCodeFilter != null && statusCodeFilter.isAllowed(responseCode)) {
            return errorResults;
          }
          // unexpected error, aggregate answer result for exception
          errorAnswer.addAll(
              errorResults.stream().filter(r -> r instanceof StringTextResult)
                  .map(r -> (StringTextResult) r)
                  .map(r -> {try {return r.getText();} catch (IOException e) {return null;}}).collect(Collectors.toList()));
        }
      } catch( IOException ex2 ) {
        ex.addSuppressed(ex2);
      }
      // The message carries the response code followed by the text parts of the error body, if
      // any; the original IOException is the cause.
      throw new TaskExecutionException(-1,
          TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.error.exception", responseCode)
              + String.join("\n", errorAnswer),
          err);
    }
  }

  private List<Result> readResults(HttpURLConnection http, InputStream is) throws IOException
  {
    String contentType = http.getContentType();
    String fileName = getFileName( http );

    // The whole body is held in memory.
    byte[] arrayData = is.readAllBytes();
    List<Result> results = new ArrayList<>();
    // A file result is always added; text responses also get a text result, so they appear twice.
    results.add(new ByteArrayFileResult(fileName, arrayData));

    if( contentType != null && isTextContentType( contentType ) )
    {
      String text = new String( arrayData, StandardCharsets.UTF_8 );
      results.add(new StringTextResult( text, contentType ));
    }
    return results;
  }

  public int getResponseCode()
  {
    return responseCode;
  }

  public void stopRequested() {
    this.stopped = true;
  }

  public void setStatusCodeFilter(@Nullable String statusCodeFilter) {
    // Null or empty text clears the filter, so error statuses throw again.
    this.statusCodeFilter = statusCodeFilter == null || statusCodeFilter.isEmpty() ? null : new ResponseCodeCondition(statusCodeFilter);
  }
}
