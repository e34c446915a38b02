package com.inet.taskplanner.server.api.event;

import com.inet.annotations.PublicApi;

/**
 * A Listener, that gets noticed when any change in the managed tasks insists. Notice that multiple
 * TaskEvents can be aggregated, i.e. order and amount can be different from the actual events
 * occurred.
 */
@PublicApi
public interface TaskEventListener {

  /**
   * This is called whenever any change is made to any of the managed tasks.
   * @param event containing the type of the change and on which task it insisted
   */
  public void notify( TaskEvent event );
}
