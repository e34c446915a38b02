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
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The maintenance handler for all requests that intend to access the task owners or search users.
 *
 */
public class GetUsersHandler extends MaintenanceHandler<GetTaskPlannerUsersRequest, GetTaskPlannerUsersResponse> {


    @Override
    public String getMethodName() {
        return "taskplanner_maintenance_getfromuser";
    }


    /**
     * Returns either the task owners or the users that match the search term.
     *
     * @param request the request parameters
     * @return a list of users with a fixed size
     */
    public GetTaskPlannerUsersResponse getUsers( GetTaskPlannerUsersRequest request )
            throws ClientMessageException {

        int targetSize = request.getTargetSize();
        int currentSize = request.getCurrentSize();
        // getSearchTerm() must be non-null. It is lower-cased once here, and collectTaskOwners
        // matches it against lower-cased display names.
        String searchTerm = request.getSearchTerm().toLowerCase();
        int requestNumber = request.getRequestNumber();

        if( request.isFromRequest() ) {
            return collectTaskOwners( searchTerm, currentSize, targetSize, requestNumber );
        } else {
            // The key includes the session and the request number, so different sessions and
            // request numbers get distinct search IDs.
            String cacheKey = getCacheKey( requestNumber );
            return searchUsers( searchTerm, currentSize, targetSize, cacheKey, requestNumber );
        }
    }


    protected String getCacheKey( int requestNumber ) {
        // Needs an active HTTP session. For example, session id abc and request 3 give
        // taskplanner_maintenance_getfromuser_abc_3.
        return getMethodName() + "_" + SessionStore.getHttpSession().getId() + "_" + requestNumber;
    }


    /**
     * Collects all users who currently have any tasks in the Task Planner.
     *
     * @param searchTerm    the lower case search term; if not empty, only users whose display name contains it are
     *                      returned
     * @param sublistStart  the 0-indexed list offset; May be larger than 0 to allow list-paging
     * @param sublistLength the maximum size of the returned sublist
     * @param requestNumber the request number to match the response to the request
     * @return a list of all users who own any task
     */
    private GetTaskPlannerUsersResponse collectTaskOwners( String searchTerm, int sublistStart, int sublistLength,
                                                           int requestNumber ) {

        // Only Task Planner admins get the privileged account listed, shown as SYSTEM_TASK_OWNER.
        // Other callers never see it.
        boolean haveSystemTaskPermission = TaskPlannerPermissions2.isTaskPlannerAdmin();

        UserManager userManager = UserManager.getInstance();
        TaskPlanner planner = TaskPlanner.getInstance();

        ArrayList<HashMap<String, String>> users = new ArrayList<>();

        List<GUID> tasks = planner.getAllTaskIDs();
        // A set, so an owner with several tasks appears only once. Tasks without an execution
        // contribute no owner.
        Set<GUID> ownerIds = new HashSet<>();
        for( GUID taskId : tasks ) {
            TaskExecution execution = planner.getTaskExecution( taskId );
            if( execution != null )
                ownerIds.add( execution.getOwnerId() );
        }

        int counter = 0;
        for( GUID ownerId : ownerIds ) {
            UserAccount owner = userManager.getUserAccount( ownerId );
            String displayName;

            if( owner == null ) {
                continue;
            }

            // Any non-null lock value hides the owner, whatever its content.
            String locked = (String)owner.getValue( UsersAndGroups.FIELD_USER_LOCKED );
            if( locked != null ) {
                continue;
            }

            if( !TaskPlannerForUsers.checkIsValidTaskOwner( owner.getID() ) ) {
                continue;
            }

            if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( ownerId ) ) {
                if( !haveSystemTaskPermission ) {
                    continue;
                } else {
                    // The literal replaces the account's real name, so the search term is matched
                    // against SYSTEM_TASK_OWNER. The userId sent is still the privileged account's
                    // GUID.
                    displayName = "SYSTEM_TASK_OWNER";
                }
            } else {
                displayName = owner.getDisplayName();
            }

            // counter counts matches only, and the first sublistStart matches are skipped. For
            // example, sublistStart 10 and sublistLength 5 return the 11th to 15th match.
            if( searchTerm.isEmpty() || displayName.toLowerCase().contains( searchTerm ) ) {
                if( ++counter > sublistStart ) {
                    users.add( new HashMap<String, String>() {{
                        put( "userId", ownerId.toString() );
                        put( "displayName", displayName );
                    }} );
                }
                // Checked after every match. With sublistLength 0, the loop stops at the first
                // match and returns an empty list.
                if( users.size() >= sublistLength ) {
                    break;
                }
            }
        }

        // Sorting happens after paging, so each page is sorted on its own. Pages are cut in set
        // iteration order, not in name order.
        users.sort( Comparator.comparing( e -> e.get( "displayName" ) ) );
        return new GetTaskPlannerUsersResponse( users, requestNumber, haveSystemTaskPermission );
    }


    /**
     * Collects all active, non-temporary users who match the specified search term.
     *
     * @param searchTerm    the lower case search term
     * @param sublistStart  the 0-indexed list offset; May be larger than 0 to allow list-paging
     * @param sublistSize   the maximum size of the returned sublist
     * @param cacheKey      the key used as ID of the search
     * @param requestNumber the request number to match the response to the request
     * @return a list of all users who match the specified search query
     */
    private GetTaskPlannerUsersResponse searchUsers( String searchTerm, int sublistStart, int sublistSize,
                                                     String cacheKey, int requestNumber ) {

        boolean haveSystemTaskPermission = TaskPlannerPermissions2.isTaskPlannerAdmin();

        UserManager userManager = UserManager.getInstance();

        ArrayList<HashMap<String, String>> users = new ArrayList<>();

        SearchID searchID = new SearchID( cacheKey );
        // Left empty, so the results keep the order the search returns.
        ArrayList<SearchCondition> sortingConditions = new ArrayList<>();
        ArrayList<SearchCondition> searchConditions = new ArrayList<>();
        // Only active accounts are returned, and accounts of type Temp are excluded.
        searchConditions.add( new SearchCondition( "active",
                                                   SearchCondition.SearchTermOperator.Equals,
                                                   SearchTagActive.valueAsString( true ) ) );
        searchConditions.add( new SearchCondition( "useraccounttype",
                                                   SearchCondition.SearchTermOperator.Unequals,
                                                   UserAccountType.Temp.name() ) );
        SearchResult searchResult = userManager.search( searchTerm, searchConditions, sortingConditions, 10000,
                                                        searchID );

        int counter = 0;
        // Raw cast: the entries are treated as SearchResultEntry, and their IDs must be GUIDs for
        // the casts below.
        for( SearchResultEntry entry : (List<SearchResultEntry>)(List)searchResult.getEntries() ) {
            // The offset counts raw search entries, including ones whose account no longer
            // resolves. Unresolved accounts after the offset are skipped and do not shorten the
            // page.
            if( ++counter > sublistStart ) {
                UserAccount user = userManager.getUserAccount( (GUID)entry.getId() );
                if( user != null ) {
                    users.add( new HashMap<String, String>() {{
                        put( "userId", ( (GUID)entry.getId() ).toString() );
                        put( "displayName", user.getDisplayName() );
                    }} );
                }
            }
            if( users.size() >= sublistSize ) {
                break;
            }
        }

        // Unlike collectTaskOwners, this page is returned in search order without sorting.
        return new GetTaskPlannerUsersResponse( users, requestNumber, haveSystemTaskPermission );
    }


    @Override
    public GetTaskPlannerUsersResponse invoke( GetTaskPlannerUsersRequest request ) throws ClientMessageException {
        return getUsers( request );
    }

}
