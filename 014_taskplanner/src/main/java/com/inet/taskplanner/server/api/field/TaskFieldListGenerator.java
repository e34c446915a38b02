package com.inet.taskplanner.server.api.field;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.DataEntry;

import java.util.List;

/**
 * Interface to generate the available options for plugin fields.
 */
@PublicApi
public interface TaskFieldListGenerator
{
  /**
	 * The entries for a field.
	 * 
	 * @param fieldTypeID generated value id displayed by the field.
   * @return the entries for the given field id
   */
  List<DataEntry> getEntriesFor( String fieldTypeID );  
  
  /**
   * The entries for a filterable field.
   * 
   * @param fieldTypeID generated values displayed by the field.
   * @param filter the filter
   * @param customValue a custom value
   * @return the entries for the given field id
   */
  default List<DataEntry> getEntriesFor( String fieldTypeID, String filter, String customValue )
  {
    // The default ignores filter and customValue and returns the unfiltered entries.
    // Implementations that support filtering must override it.
    return getEntriesFor( fieldTypeID );
  }

  /**
   * Generate a list of all Fields that support filtering.
   * 
   * @return a list of fields
   */
  List<Field> generateFilterableFieldList();

}
