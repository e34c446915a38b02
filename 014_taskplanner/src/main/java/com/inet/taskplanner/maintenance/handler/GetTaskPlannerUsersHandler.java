/*
 * Serves one page of users for the task planner maintenance view, in one of two modes chosen by
 * the request. One mode collects the owners of existing tasks from their task executions; the
 * other searches all active users through the user manager. Both modes skip the first currentSize
 * matches and return at most targetSize entries. They also return the request number and the
 * result of TaskPlannerPermissions2.isTaskPlannerAdmin(). The all-users search is keyed by the
 * method name, the id of SessionStore's HTTP session and the request number.
 */
package com.inet.taskplanner.maintenance.handler;

import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;
import com.inet.taskplanner.maintenance.data.GetTaskPlannerUsersRequest;
import com.inet.taskplanner.maintenance.data.GetTaskPlannerUsersResponse;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.internal.TaskPlannerPermissions2;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Returns a list of users with TaskPlanner-tasks.
 *
 */
public class GetTaskPlannerUsersHandler extends MaintenanceHandler<GetTaskPlannerUsersRequest, GetTaskPlannerUsersResponse>
{

  /**
   * creates the GUI-Response for a GetTaskPlannerUsersRequest. Depending on isFromRequest, task owners or all active users are returned.
   * The search over all users uses a search id built from the session and the request number.
   *
   * @param request the request
   * @return the response
   */
  public GetTaskPlannerUsersResponse fetchUsers( GetTaskPlannerUsersRequest request ) throws ClientMessageException
  {
    int requestNr = request.getRequestNumber();
    int limitStart = request.getCurrentSize();
    int fetchSize = request.getTargetSize();
    // The term is lowercased once here; collectTaskOwners compares it against lowercased display
    // names, while searchUsers passes it on to the user search.
    String search = request.getSearchTerm().toLowerCase();

    if( request.isFromRequest() )
    {
      return collectTaskOwners( search, limitStart, fetchSize, requestNr );
    }
    else
    {
      String cacheKey = buildCacheKey( requestNr );
      return searchUsers( search, limitStart, fetchSize, cacheKey, requestNr );
    }
  }

  /**
   * Creates a cacheKey.
   *
   * @param requestNr the current request number
   * @return the cacheKey
   */
  protected String buildCacheKey( int requestNr )
  {
    // For request number 3 in a session with id "abc", the key is
    // "taskplanner_maintenance_getfromuser_abc_3", so each session and request gets its own search
    // id.
    return getMethodName() + "_" + SessionStore.getHttpSession().getId() + "_" + requestNr;
  }

  /**
   * Returns the active owners of TaskPlanner-tasks, depending on search. Returns the users in the range startIndex to startIndex + batchSize
   */
  private GetTaskPlannerUsersResponse collectTaskOwners( String search, int startIndex, int batchSize, int requestNr )
  {
    UserManager um = UserManager.getInstance();
    TaskPlanner tp = TaskPlanner.getInstance();
    ArrayList<HashMap<String, String>> owners = new ArrayList<HashMap<String, String>>();
    int found = 0;

    List<GUID> tasks = tp.getAllTaskIDs();
    // A set removes duplicates, so a user who owns several tasks is listed once; a task with no
    // execution contributes no owner.
    Set<GUID> ownerIDs = new HashSet<>();
    for( GUID task : tasks )
    {
      TaskExecution taskE = tp.getTaskExecution( task );
      if( taskE != null )
      {
        ownerIDs.add( taskE.getOwnerId() );
      }
    }

    for( GUID owner : ownerIDs )
    {
      UserAccount user = um.getUserAccount( owner );
      if( user != null && user.isActive() )
      {
        String displayName = user.getDisplayName();
        // An empty search term matches every active owner.
        if( search.isEmpty() || displayName.toLowerCase().contains( search ) )
        {
          found++;
          // found counts every match, including skipped ones: with startIndex 20, matches 1 to 20
          // are skipped and the 21st is the first one added.
          if( found > startIndex )
          {
            owners.add( new HashMap<String, String>()
            {
              {
                put( "userId", owner.toString() );
                put( "displayName", displayName );
              }
            } );
          }
          // The loop stops once the page is full; with batchSize 0, the first match ends the loop
          // and an empty list is returned.
          if( owners.size() >= batchSize )
          {
            break;
          }
        }
      }
    }

    // Sorting happens after the page is cut, so only the entries of this page are ordered by name,
    // and which owners fall into a page follows the iteration order of the HashSet.
    owners.sort( Comparator.comparing( owner -> owner.get( "displayName" ) ) );

    return new GetTaskPlannerUsersResponse( owners, requestNr, TaskPlannerPermissions2.isTaskPlannerAdmin() );
  }

  /**
   * Searches all active users, depending on search. Returns the users in the range startIndex to startIndex + batchSize
   */
  private GetTaskPlannerUsersResponse searchUsers( String search, int startIndex, final int batchSize, String cacheKey, int requestNr )
  {
    UserManager um = UserManager.getInstance();
    ArrayList<HashMap<String, String>> users = new ArrayList<HashMap<String, String>>();
    int found = 0;

    SearchID searchID = new SearchID( cacheKey );
    List tags = new ArrayList<>();
    List<SearchCondition> conditions = new ArrayList<>();
    // only active users
    conditions.add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals, SearchTagActive.valueAsString( true ) ) );
    // The search is capped at 10000 results and restricted to active users by the condition above;
    // the tag list is passed empty.
    SearchResult<GUID> guids = um.search( search, conditions, tags, 10000, searchID );

    for( SearchResultEntry<GUID> guid : guids.getEntries() )
    {
      // Entries are counted before the account lookup, so an entry whose account is null still
      // uses up a position in the skipped range but adds nothing.
      found++;
      if( found > startIndex )
      {
        UserAccount user = um.getUserAccount( guid.getId() );
        if( user != null )
        {
          users.add( new HashMap<String, String>()
          {
            {
              put( "userId", guid.getId().toString() );
              put( "displayName", user.getDisplayName() );
            }
          } );
        }
      }
      // This check sits outside the range test, so with batchSize 0 the loop ends after the first
      // entry.
      if( users.size() >= batchSize )
      {
        break;
      }
    }

    return new GetTaskPlannerUsersResponse( users, requestNr, TaskPlannerPermissions2.isTaskPlannerAdmin() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "taskplanner_maintenance_getfromuser";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GetTaskPlannerUsersResponse invoke( GetTaskPlannerUsersRequest parameter ) throws ClientMessageException
  {
    return fetchUsers( parameter );
  }

}
