package com.inet.taskplanner.server.webinterface.events.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * data object for any event managing view options.
 */
@JsonData
public class ViewOptionsData {

    /**
     * Null until setPollingID is called.
     */
    private String pollingID;

    /**
     * Null until set; the getter returns this map itself, so changes by the caller reach this
     * object.
     */
    private HashMap<String, String> viewOptions;

    /**
     * @return pollingId
     */
    public String getPollingID() {
        return pollingID;
    }

    /**
     * @param pollingID the polling id
     */
    public void setPollingID(String pollingID) {
        this.pollingID = pollingID;
    }

    /**
     * @return any view options
     */
    public HashMap<String, String> getViewOptions() {
        return viewOptions;
    }

    /**
     * @param viewOptions the view options
     */
    public void setViewOptions(HashMap<String, String> viewOptions) {
        this.viewOptions = viewOptions;
    }

}
