package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.api.field.Field;

import java.util.List;

/**
 * Response of a {@link LoadFieldsRequest}.
 */
@JsonData
public class LoadFieldsResponse
{

  private List<Field> fields;

  @SuppressWarnings("unused")
  private LoadFieldsResponse()
  {
    // for gson
  }

  /**
   * Create new response
   *
   * @param fields the fields of the element
   */
  public LoadFieldsResponse( List<Field> fields )
  {
    this.fields = fields;
  }
}
