/*
 * Serves one chunk of the entries for a select input field. Each registered TaskFieldListGenerator
 * is asked in turn for the field's entries under the request's filter and custom value, and the
 * first non-null list wins. That list is sliced by the request's current size and chunk size, and
 * the total count goes with the slice so the client can ask for the next chunk.
 */
package com.inet.taskplanner.server.webinterface.handler;

import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.data.SelectInputRequestData;
import com.inet.taskplanner.server.webinterface.data.SelectInputResponseData;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns a chunk of the entries for a select input field
 */
public class SelectInputHandler extends TaskPlannerServiceMethod<SelectInputRequestData, SelectInputResponseData> {

    @Override
    public SelectInputResponseData handle(TaskPlannerForUsers taskPlannerForUser,
                                          SelectInputRequestData request) throws ClientMessageException {
        SelectInputResponseData result = new SelectInputResponseData();

        List<TaskFieldListGenerator> generator = ServerPluginManager.getInstance().get(TaskFieldListGenerator.class);
        List respEntries = null;
        String id = request.getInputFieldId();
        // Generators are tried in the order the plugin manager returns them, and the loop stops at
        // the first non-null list.
        for (TaskFieldListGenerator g : generator) {
            respEntries = g.getEntriesFor(id, request.getFilter(), request.getCustomvalue());
            if(respEntries != null) {
                break;
            }
        }
        // When no generator knows the field, an empty list yields an empty chunk with a total of
        // zero.
        if (respEntries == null) {
            respEntries = new ArrayList<>();
        }

        int size = respEntries.size();
        // The offset is clamped to the size, so a chunk past the end is empty. For example, with
        // 25 entries, current size 20 and chunk size 10, the slice is 20 to min(30, 25) = 25,
        // which gives 5 entries and a total of 25.
        int offset = Math.min(request.getCurrentSize(), size);
        List entries = respEntries.subList(offset, Math.min(offset + request.getChunkSize(), size));
        result.setEntries(entries, size);
        return result;
    }

    @Override
    public String getMethodName() {
        return "selectinput_getdata";
    }
}
