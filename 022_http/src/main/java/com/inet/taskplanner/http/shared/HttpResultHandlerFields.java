/*
 * Builds the form fields for configuring an HTTP request and turns the saved settings back into
 * summary lines. createFields makes select, text, password, text-area and table fields and links
 * them with visibility conditions, so that choosing a method or body type shows the matching
 * inputs. The boolean chooses between a result-handler variant, which offers the extra "POST+"
 * method and its own body select, and a job variant with a different body select and labels.
 * createSummary reads the stored string map by the same keys ("method", "url", "trustall",
 * "username", "headers") and builds localized entries, skipping values that are empty.
 */
package com.inet.taskplanner.http.shared;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.http.TaskPlannerHttpServerPlugin;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.PasswordField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TableField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class HttpResultHandlerFields {

    /**
     * Create the fields needed for the http result handler.
     * 
     * @param resultHandler true if its a result handler, false if its a task
     * @return a list of all fields
     */
    public static List<Field> createFields(boolean resultHandler) {
        // The fields are added to this list further down, after all of them are built, because
        // several fields' conditions refer to fields made before them.
        List<Field> fields = new ArrayList<>();

        List<LocalizedKey> methodEntries = new ArrayList<>();
        methodEntries.add(new LocalizedKey("GET", "GET"));
        methodEntries.add(new LocalizedKey("POST", "POST"));
        if (resultHandler) {
            // "POST+" exists only in the result-handler variant, and multiPostBody's visibility
            // condition compares against this exact key, so the two must stay in step.
            methodEntries.add(new LocalizedKey("POST+", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.method.post.multi")));
        }
        methodEntries.add(new LocalizedKey("HEAD", "HEAD"));
        methodEntries.add(new LocalizedKey("PUT", "PUT"));
        methodEntries.add(new LocalizedKey("DELETE", "DELETE"));
        SelectField method = new SelectField("method", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.method"), methodEntries);
        // Defaults to the first entry, "GET", which matches the fallback createSummary uses when
        // "method" is empty.
        method.setValue(methodEntries.get(0).getKey());

        List<LocalizedKey> postBodyEntries = new ArrayList<>();
        postBodyEntries.add(new LocalizedKey("none", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.postbody.none")));
        postBodyEntries.add(new LocalizedKey("body", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.postbody.body")));
        postBodyEntries.add(new LocalizedKey("json", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.postbody.jsonfile")));
        SelectField postBody = new SelectField("postbody", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.postbody"), postBodyEntries);
        postBody.setValue(postBodyEntries.get(0).getKey());
        // There is one condition per method value that takes a body, POST and PUT, so GET, HEAD,
        // DELETE and "POST+" keep this select hidden.
        postBody.setConditions(Arrays.asList(
                FieldCondition.visible(method, FieldCondition.OP.equals, "POST"),
                FieldCondition.visible(method, FieldCondition.OP.equals, "PUT")));

        // The multi-post variant offers only "none" and "json" and is stored under its own key
        // "postbody.multi", separate from "postbody".
        List<LocalizedKey> multiPostBodyEntries = new ArrayList<>();
        multiPostBodyEntries.add(new LocalizedKey("none", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.postbody.multi.none")));
        multiPostBodyEntries.add(new LocalizedKey("json", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.postbody.jsonfile")));
        SelectField multiPostBody = new SelectField("postbody.multi",
                TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.postbody"),
                multiPostBodyEntries);
        multiPostBody.setValue(multiPostBodyEntries.get(0).getKey());
        multiPostBody.setConditions(Arrays.asList(
                FieldCondition.visible(method, FieldCondition.OP.equals, "POST+")));

        List<LocalizedKey> jobPostBodyEntries = new ArrayList<>();
        jobPostBodyEntries.add(new LocalizedKey("none", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.job.postbody.none")));
        jobPostBodyEntries.add(new LocalizedKey("body", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.job.postbody.body")));
        // This field shares the key "postbody" with postBody, the key HttpRequestHandler reads. The
        // two never appear together because only one of them is added below.
        SelectField jobPostBody = new SelectField("postbody", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.job.postbody"), jobPostBodyEntries);
        jobPostBody.setValue(jobPostBodyEntries.get(0).getKey());
        jobPostBody.setConditions(Arrays.asList(
                FieldCondition.visible(method, FieldCondition.OP.equals, "POST"),
                FieldCondition.visible(method, FieldCondition.OP.equals, "PUT")));

        TextField url = new TextField("url", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.url"));
        // Only a placeholder is set, so the url value starts empty.
        url.setPlaceholder("http://localhost/ping");

        BooleanField trustall = new BooleanField("trustall", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.trustall"));
        // The checkbox is tied to the url text starting with "https", so it stays hidden for plain
        // http addresses.
        trustall.setConditions(Arrays.asList(
                FieldCondition.visible(url, FieldCondition.OP.startswith, "https")));

        TextField username = new TextField("username", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.username"));
        username.setPlaceholder(TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.placeholder.optional"));
        PasswordField password = new PasswordField("password", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.password"));
        password.setPlaceholder(TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.placeholder.optional"));

        // Label and placeholder keys switch on the variant, while the stored key "body" stays the
        // same for both.
        TextAreaField body = new TextAreaField("body", TaskPlannerHttpServerPlugin.MSG.getMsg(resultHandler ? "taskplanner.http.resulthandler.bodycontent"
                : "taskplanner.http.job.bodycontent"));
        body.setPlaceholder(TaskPlannerHttpServerPlugin.MSG.getMsg(resultHandler ? "taskplanner.http.resulthandler.bodycontent.placeholder"
                : "taskplanner.http.job.bodycontent.placeholder"));
        body.setConditions(Arrays.asList(
                FieldCondition.visible(postBody, FieldCondition.OP.equals, "body"),
                FieldCondition.visible(multiPostBody, FieldCondition.OP.equals, "body")));

        // This JSON editor is saved under the same key "body" as the plain body area, so both
        // write one property, and the selected body type decides which of the two is shown.
        TextAreaField json = new TextAreaField("body", TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.json"));
        json.setPlaceholder(TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.json.placeholder"));
        json.setConditions(Arrays.asList(
                FieldCondition.visible(postBody, FieldCondition.OP.equals, "json"),
                FieldCondition.visible(multiPostBody, FieldCondition.OP.equals, "json")));

        // The table has two columns, key and value, and createSummary later parses the saved
        // "headers" value as a JSON list of string arrays.
        TableField headers = new TableField("headers",
                TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.headers"),
                new String[] {
                        TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.headers.key"),
                        TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.headers.value")
                });

        // The order of these adds is the order of the returned list: url, trust, method, body
        // select, credentials, body editors, headers.
        fields.add(url);
        fields.add(trustall);
        fields.add(method);
        // Only the body select of the requested variant is added, so the key "postbody" is used by
        // exactly one field.
        if (resultHandler) {
            fields.add(postBody);
            fields.add(multiPostBody);
        } else {
            fields.add(jobPostBody);
        }
        fields.add(username);
        fields.add(password);
        fields.add(body);
        fields.add(json);
        fields.add(headers);

        return fields;
    }

    /**
     * Create the summary entries needed for the http result handler.
     * 
     * @param map all known values. Never null
     * @return a list of all summary entries that should be displayed
     */
    public static List<SummaryEntry> createSummary(@Nonnull Map<String, String> map) {
        List<SummaryEntry> entries = new ArrayList<>();

        // A missing or empty method falls back to "GET", the same default the select field uses.
        String method = ResultActionHelper.getNonEmptyProperty(map, "method", "GET");
        if ("POST+".equals(method)) {
            // The raw "POST+" key is swapped for the same localized label the select shows, so the
            // summary matches the form.
            method = TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.method.post.multi");
        }
        String url = ResultActionHelper.getNonEmptyProperty(map, "url");
        // Boolean.parseBoolean gives true only for "true" in any case, so the default "false" or
        // any other text is shown as not trusting all.
        String trust = ResultActionHelper.getNonEmptyProperty(map, "trustall", "false");

        entries.add(new SummaryEntry(TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.url"), url));
        if (url.toLowerCase().startsWith("https")) {
            entries.add(new SummaryEntry(TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.trustall"),
                    TaskPlannerHttpServerPlugin.MSG
                            .getMsg("taskplanner.http.resulthandler.trustall." + (Boolean.parseBoolean(trust) ? "true" : "false"))));
        }
        entries.add(new SummaryEntry(TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.method"), method));

        String username = ResultActionHelper.getNonEmptyProperty(map, "username");
        // The username appears only when set, and the password is never put into the summary.
        if (!username.isEmpty()) {
            entries.add(new SummaryEntry(TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.username"), username));
        }

        // Add headers if applicable
        String headerString = ResultActionHelper.getNonEmptyProperty(map, "headers");
        if (!headerString.isEmpty()) {
            // The JSON is expected to be an array of string arrays, for example
            // [["Accept","text/html"],["",""]].
            ArrayList<String[]> headers = new Json().fromJson(headerString, new JsonParameterizedType(ArrayList.class, new Type[] { String[].class }));
            if (headers != null) {
                // Rows with no cells, or whose cells are all empty, are removed first; in the
                // example above ["",""] is dropped and the Accept row stays.
                headers.removeIf(kv -> {
                    if (kv.length == 0) {
                        return true;
                    }
                    boolean isAllEmpty = true;
                    for (String s : kv) {
                        if (!StringFunctions.isEmpty(s)) {
                            isAllEmpty = false;
                            break;
                        }
                    }
                    if (isAllEmpty) {
                        return true;
                    }
                    return false;
                });
                if (!headers.isEmpty()) {
                    // Only the first printed header gets the "headers" caption as its prefix, and
                    // later ones get null, so the headers form one labelled group.
                    boolean first = true;
                    for (String[] header : headers) {
                        String prefix = first ? TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.headers") : null;
                        // Only rows with exactly two cells and both key and value non-empty are
                        // printed; since first stays true for a skipped row, the caption moves to
                        // the next row that is printed. For [["A",""],["B","1"]] one entry "B: 1"
                        // is added, carrying the caption.
                        if (header.length == 2) {
                            String key = header[0];
                            String value = header[1];
                            if (!StringFunctions.isEmpty(key) && !StringFunctions.isEmpty(value)) {
                                first = false;
                                entries.add(new SummaryEntry(prefix, String.join(": ", key, value)));
                            }
                        }
                    }
                }
            }
        }

        // Entries come in the order url, optional trust, method, optional username, then any
        // headers.
        return entries;
    }
}
