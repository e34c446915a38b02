package com.inet.taskplanner.server.api.event;

import com.inet.annotations.PublicApi;

/**
 * A Listener which gets informed about the progress of a taskexecution
 */
@PublicApi
public interface ProgressEventListener {

  /**
   * Notify this progress has been changed.<br>
   *
   * @param progress a new progress between 0-100
   */
  public void progressUpdate(int progress);
}
