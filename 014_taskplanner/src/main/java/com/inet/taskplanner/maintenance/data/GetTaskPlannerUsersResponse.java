package com.inet.taskplanner.maintenance.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.HashMap;

/** The response for the maintenance service to retrieve a list of users. */
@JsonData
public class GetTaskPlannerUsersResponse {

    private ArrayList<HashMap<String, String>> users;
    private int requestNumber;
    private int totalCount;
    private boolean haveSystemTaskPermission;


    /**
     * Constructor
     *
     * @param users                  the users to be serialized to the client
     * @param requestNumber          the request number to match this response to a request
     * @param haveSystemTaskPermissions {@code true} if and only if the logged-in user can see system tasks
     */
    public GetTaskPlannerUsersResponse( ArrayList<HashMap<String, String>> users, int requestNumber, boolean haveSystemTaskPermissions ) {
        this.requestNumber = requestNumber;
        this.users = users;
        // users must be non-null. totalCount is the size of this page only: a page of 10 out of 35
        // matches gives 10, not 35.
        this.totalCount = users.size();
        this.haveSystemTaskPermission = haveSystemTaskPermissions;
    }

}
