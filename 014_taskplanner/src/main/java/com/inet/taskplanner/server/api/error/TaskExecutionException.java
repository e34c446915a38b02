package com.inet.taskplanner.server.api.error;

import com.inet.annotations.PublicApi;
import com.inet.error.BaseException;
import com.inet.error.ErrorCode;

/**
 * An error which occurs during the execution of a task.
 */
@PublicApi
public class TaskExecutionException extends BaseException {

  /**
   * @param errorCode The error code for this exception, e.g. {@link TaskPlannerCodes}
   * @param cause The original error that caused this exception
   * @param parameters the necessary parameters, which should be filled into the error messages
   */
  public TaskExecutionException( ErrorCode errorCode, Throwable cause, Object... parameters ) {
    super(errorCode, cause, parameters);
  }

  /**
   * @param errorCode the error code of the error
   * @param message the message of the error
   * @param cause the cause of the error (can be null)
   * @param parameters the necessary parameters, which should be filled into the error messages
   */
  public TaskExecutionException(int errorCode, String message, Throwable cause, Object... parameters) {
    // This form takes a raw int code and an explicit message instead of an ErrorCode constant.
    super( errorCode, message, cause, parameters );
  }

  /**
   * @param cause to decorate
   * @param defaultErrorCode a default error code
   */
  public TaskExecutionException(Throwable cause, ErrorCode defaultErrorCode) {
    // The cause is wrapped; defaultErrorCode is handed to BaseException alongside it.
    super( cause, defaultErrorCode );
  }

  /**
   * @param cause to decorate
   */
  public TaskExecutionException(Throwable cause) {
    // Without an explicit code the cause is reported as GenericExecutionError (11002).
    super( cause, TaskPlannerCodes.GenericExecutionError );
  }

}
