package com.inet.taskplanner.server.api.error;

import com.inet.annotations.PublicApi;
import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeHelper;

/**
 * The taskplanner related error messages.
 */
@PublicApi
public enum TaskPlannerCodes implements ErrorCode {

/**
   * The current user tried to execute a task, but was not owner of the task
   */
  NotTaskOwner(11001),
/**
   * A generic error. Should only be used for low level errors.<br>
   *
   */
  GenericExecutionError(11002),
/**
   * This file could not be written
   */
  FileCannotBeWritten(11003),
/**
   * The entered printer does not exists
   */
  PrinterNotExists(11004),
/**
   * At least one of the sent E-Mails cannot be send
   */
  CannotSendEmail(11005),

/**
   * Error executing a series; i.e. publishing executions to the action queue
   */
  SeriesExecutionError(11006),

/**
   * Short message for exception logged in the series result container.<br>
   *
   */
  SeriesExecutionErrorShort(11010),

/**
   * This task does not exists on server
   */
  TaskDoesNotExist(11007),

/**
   * A task produces old output files, but they cannot be deleted.
   */
  OldFilesCannotBeDeleted(11008),
/**
   * This user is not known by the current System
   */
  UnknownUser(11009),

  /**
   * The semicolon ends the constant list; new codes go above it. Numbers are not in order: 11010
   * comes before 11007.
   */
  ;


  static {
    // Runs once when the enum is initialized, after every constant exists, so all of them are
    // registered with ErrorCodeHelper.
    ErrorCodeHelper.register(TaskPlannerCodes.class);
    ErrorCodeHelper.addForbiddenCode(NotTaskOwner);
  }

  /**
   * Fixed per constant; getErrorCodeNumber returns it, e.g. 11001 for NotTaskOwner.
   */
  private int number;

  TaskPlannerCodes( int code ) {
    number = code;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getErrorCodeNumber() {
    return number;
  }

}
