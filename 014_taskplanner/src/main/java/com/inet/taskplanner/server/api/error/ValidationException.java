package com.inet.taskplanner.server.api.error;

import com.inet.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Exceptions in validating taskrelated objects
 *
 */
@PublicApi
public class ValidationException extends Exception{

  private List<String> errors;

  /**
   * Exceptions in validating taskrelated objects
   * @param errors One or more errors
   */
  public ValidationException(String... errors){
    // The first error becomes the exception message; with no errors the message is null.
    super(errors.length > 0 ? errors[0] : null);
    // Copied into an ArrayList so the stored list is not the fixed-size Arrays.asList view.
    this.errors = new ArrayList<String>( Arrays.asList(errors) );
  }

  /**
   * Exceptions in validating taskrelated objects
   * @param errors One or more errors
   */
  public ValidationException(List<String> errors){
    super(errors.size() > 0 ? errors.get(0) : null);
    // Kept as passed; a null list fails on size() above.
    this.errors = errors;
  }

  /**
   * @return all error messages
   */
  public List<String> getErrors(){
    return errors;
  }
}
