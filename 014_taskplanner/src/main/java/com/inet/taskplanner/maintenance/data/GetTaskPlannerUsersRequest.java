package com.inet.taskplanner.maintenance.data;

import com.inet.annotations.JsonData;

/** The request for the maintenance service to retrieve a list of users. */
@JsonData
public class GetTaskPlannerUsersRequest {

    /**
     * Must not be null, because the handler lower-cases it unconditionally. An empty term turns
     * off the name filter when task owners are listed.
     */
    private String searchTerm;
    /**
     * Echoed back unchanged in the response. For user searches it is also part of the search cache
     * key.
     */
    private int requestNumber;
    private boolean isFromRequest;
    /**
     * Together with currentSize this defines one page. For example, currentSize 20 and targetSize
     * 10 return the 21st to 30th match.
     */
    private int targetSize;
    private int currentSize;

    /**
     * Returns {@code true} if and only if the task owners should be listed instead of searching all users.
     *
     * @return {@code true} if and only if the task owners should be listed
     */
    public boolean isFromRequest() {
        return isFromRequest;
    }

    /**
     * Returns the search term for the current search.
     *
     * @return the search term for the current search
     */
    public String getSearchTerm() {
        return searchTerm;
    }

    /**
     * Returns the current request number of this search request
     *
     * @return the current request number of this search request
     */
    public int getRequestNumber() {
        return requestNumber;
    }

    /**
     * The target number of users that should be delivered from the server in one response.
     *
     * @return the target number of users that should be delivered from the server in one response
     */
    public int getTargetSize() {
        return targetSize;
    }

    /**
     * The current list size, used as offset for the users of the response.
     *
     * @return the current list size
     */
    public int getCurrentSize() {
        return currentSize;
    }

}
