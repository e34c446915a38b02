package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * a field , set as an groupheadline
 */
@PublicApi
@JsonData
// only present as a plain representation in javascript to group the following
// fields under the description of the group.
public class GroupField extends Field {

  /**
   * @param groupKey a groupkey here
   * @param groupLabel a group headline text here
   */
   public GroupField(String groupKey, String groupLabel) {
    // No label and not savable; the headline travels in the value instead.
    super( FieldType.GROUP, groupKey, null, false );
    setValue( groupLabel );
  }
}
