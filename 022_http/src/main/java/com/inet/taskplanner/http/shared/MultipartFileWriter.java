/*
 * Writes file results as the parts of one multipart/form-data request body, one part per accept
 * call. The constructor puts the connection into chunked output mode with a time-based boundary,
 * so it must run before the connection is used. Each accept call writes the part header, copies
 * the file content, then the part's closing line break. The closing boundary is written only on
 * the call flagged as last, so a sequence without a last call leaves the body unterminated.
 */
package com.inet.taskplanner.http.shared;

import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.result.FileResult;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Write a single {@link FileResult} to a http post multipart body.
 */
public class MultipartFileWriter implements FileResultConsumer
{

  /**
   * the boundary used for this multi part upload
   */
  private final String boundary;

  private HttpURLConnection http;

  /**
   * @param http the connection
   */
  public MultipartFileWriter(HttpURLConnection http)
  {
    // The current time in hex; it is fixed per writer, so every part of one request shares it.
    this.boundary = Long.toHexString(System.currentTimeMillis());
    this.http = http;
    http.setDoOutput(true);
    // Chunked mode because the total body length is unknown until all files are written.
    http.setChunkedStreamingMode(1024);
    http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
  }

  @Override
  public void accept(FileResult result, boolean isLastResult) throws TaskExecutionException
  {
    try(
        FastByteArrayOutputStream bufferStream = new FastByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(bufferStream, StandardCharsets.UTF_8), true))
    {
      // Deliberately left open so later accept calls keep appending to the same request body.
      @SuppressWarnings("resource")
      OutputStream os = http.getOutputStream();

      writer.append("--" + boundary).append("\r\n");
      writer.append(
          "Content-Disposition: form-data; name=\"");
      // The JSON body input goes into a field named "json"; every other file goes into "file[]".
      if ("json".equals(result.getFileName()))
      {
        writer.append("json");
      } else {
        writer.append("file[]");
      }
      writer.append("\"; filename=\"" + result.getFileName() + "\"").append("\r\n");
      writer.append("Content-Type: " + result.getFileContentType()).append("\r\n");
      writer.append("\r\n").flush();

      // The buffered part header is copied out first so it precedes the file content.
      bufferStream.writeTo(os);
      IOFunctions.copyData(result.getFileContent(), os);

      // The buffer is reused for the trailer; resetting it keeps the header from being sent twice.
      bufferStream.reset();
      writer.append("\r\n");
      // Only the last part appends the closing boundary, the boundary followed by "--".
      if (isLastResult) {
        writer.append("--" + boundary + "--").append("\r\n");
      }
      writer.flush();
      bufferStream.writeTo(os);
    } catch (Exception e)
    {
      throw new TaskExecutionException(e);
    }
  }

}
