package com.inet.taskplanner.http.shared;

import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.result.FileResult;

/**
 * Intern interface to integrate the {@link MultipartFileWriter} into the {@link HttpRequestHandler#execute(List)} lamda.
 */
public interface FileResultConsumer
{

  /**
   * @param result the result to process
   * @param isLastResult true if this is the last result
   * @throws TaskExecutionException in case of an error while processing the result
   */
  void accept( FileResult result, boolean isLastResult ) throws TaskExecutionException;

}
