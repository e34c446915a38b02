package com.inet.taskplanner.http.shared;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.taskplanner.server.api.result.FileResult;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Implementation of a {@link FileResult} to create a json file via POST multi upload.
 */
public class JsonFileResult implements FileResult
{

  private String content;

  /**
   * Create a new instance
   *
   * @param content the json content
   */
  public JsonFileResult(String content)
  {
    this.content = content;

  }

  @Override
  public void cleanup() throws Exception
  {
    // ignore cleanup
  }

  @Override
  public long getFileSize() throws Exception
  {
    return content.getBytes( StandardCharsets.UTF_8 ).length;
  }

  @Override
  public @Nonnull String getFileName()
  {
    return "json";
  }

  @Override
  public String getFileContentType() throws Exception
  {
    return "application/json; charset=utf-8";
  }

  @Override
  public @Nonnull InputStream getFileContent() throws Exception
  {
    return new FastByteArrayInputStream(content.getBytes( StandardCharsets.UTF_8 ));
  }

}
