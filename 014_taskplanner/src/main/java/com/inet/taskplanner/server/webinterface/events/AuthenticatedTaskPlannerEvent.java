/*
 * Base class for task planner websocket events. The handle method runs the inherited handling
 * first. It then checks the task planner permission, unless a subclass turns that check off.
 * Finally it passes the TaskPlannerForUsers instance, the input and the connection to the
 * subclass's process method.
 */
package com.inet.taskplanner.server.webinterface.events;

import com.inet.http.websocket.AuthenticationRequiredWebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;

import java.io.IOException;

public abstract class AuthenticatedTaskPlannerEvent<INPUT> extends AuthenticationRequiredWebSocketEvent<INPUT>
{

  @Override
  public void handle( WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, INPUT input )
      throws IOException
  {
    super.handle( eventHandler, websocketConnection, input );
    // Subclasses that return false skip only the permission check.
    if( requiresAccessCheck() && !SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER ) )
    {
      // A failed check ends handling here, so process never runs for that call.
      throw new AccessDeniedException();
    }
    process( TaskPlannerForUsers.getInstance(), input, eventHandler, websocketConnection );
  }

  /**
   * Defaults to true, so every subclass needs the task planner permission unless it overrides this
   * method.
   */
  protected boolean requiresAccessCheck()
  {
    return true;
  }

  /**
   * Called on each handled event with the instance returned by TaskPlannerForUsers.getInstance().
   */
  public abstract void process( final TaskPlannerForUsers taskplanner, INPUT input, WebSocketEventHandler eventHandler,
                                WebsocketConnection websocketConnection ) throws IOException;
}
