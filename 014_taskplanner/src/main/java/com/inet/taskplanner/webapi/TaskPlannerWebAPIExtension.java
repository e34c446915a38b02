/*
 * WebAPI extension named "taskplanner". Its constructor wires request handlers, with
 * TaskDetailsHandler set as the generic handler apart from the registered ones.
 * getRequiredPermission picks the permission from the first subpath segment. The remaining methods
 * supply the help key, the icon, and a display name and description taken from the "taskplanner"
 * plugin description in the calling thread's client locale.
 */
package com.inet.taskplanner.webapi;

import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.webapi.handler.ExecuteTaskHandler;
import com.inet.taskplanner.webapi.handler.ExportTasksHandler;
import com.inet.taskplanner.webapi.handler.ImportTasksHandler;
import com.inet.taskplanner.webapi.handler.ListTasksHandler;
import com.inet.taskplanner.webapi.handler.definitions.DefinitionsHandler;
import com.inet.taskplanner.webapi.handler.guid.TaskDetailsHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of the Task Planner WebAPI extension.
 */
public class TaskPlannerWebAPIExtension extends WebAPIExtension {

	/**
	 * Creates a new instance.
	 */
	public TaskPlannerWebAPIExtension() {
		// Installed through setGenericRequestHandler rather than registered like the handlers
		// below.
		setGenericRequestHandler(new TaskDetailsHandler());
		registerRequestHandler(new ExecuteTaskHandler());
		// Listing and export handlers are each registered twice, once per boolean flag value, as
		// separate instances.
		registerRequestHandler(new ListTasksHandler(false));
		registerRequestHandler(new ListTasksHandler(true));
		registerRequestHandler(new ExportTasksHandler(false));
		registerRequestHandler(new ExportTasksHandler(true));
		registerRequestHandler(new ImportTasksHandler());
		registerRequestHandler(new DefinitionsHandler());
	}

	@Override
	public @Nonnull String getExtensionName() {
		return "taskplanner";
	}

	@Override
	public Permission getRequiredPermission(@Nullable HttpServletRequest request, @Nullable List<String> subpath) {
		// Example: ["definitions", "x"] returns null; a null or empty subpath, or "Definitions"
		// with different case, returns PERMISSION_TASKPLANNER.
		if (subpath != null && !subpath.isEmpty() && "definitions".equals(subpath.get(0))) {
			// the definitions path requires no task planner permission here
			return null;
		}
		return TaskPlanner.PERMISSION_TASKPLANNER;
	}

	@Override
	public String getHelpPageKey() {
		return "taskplanner-webapi";
	}

	@Override
	public URL getIconURL() {
		// Class.getResource returns null if the icon is not on the classpath.
		return getClass().getResource("/com/inet/taskplanner/structure/taskplanner_32.png");
	}

	@Override
	public String extensionDisplayName() {
		// Takes the name from the plugin description, localized by the locale bound to the current
		// thread.
		return ServerPluginManager.getInstance()
				.getPluginDescription("taskplanner")
				.getDisplayName("id", ClientLocale.getThreadLocale());
	}

	@Override
	public String extensionDescription() {
		return ServerPluginManager.getInstance().getPluginDescription("taskplanner")
				.getDescription(ClientLocale.getThreadLocale());
	}

}
