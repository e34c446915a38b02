/*
 * Posts a task planner job's outcome to an IRC channel. handle first builds one message from the
 * configured start message and, when sendresults is on, the trimmed text of every TEXT result; it
 * then connects through IRCApiImpl, using server parameters that are read from the definition's
 * properties when the library asks for them. The connect callback can run apart from handle, so
 * handle blocks on lock until a callback sets ErrorHolder.done, and then rethrows any error the
 * callback recorded. stopRequested() only sets a flag, which is checked before connecting and
 * between sent lines. Progress goes from 0 to 50 while the message is built, from 50 to 99 while
 * it is sent, and to 100 at the end.
 */
package com.inet.taskplanner.irc;

import static com.inet.taskplanner.irc.IrcResultActionFactory.PROPERTY_CHANNEL;
import static com.inet.taskplanner.irc.IrcResultActionFactory.PROPERTY_NICKNAME;
import static com.inet.taskplanner.irc.IrcResultActionFactory.PROPERTY_PASSWORD;
import static com.inet.taskplanner.irc.IrcResultActionFactory.PROPERTY_PORT;
import static com.inet.taskplanner.irc.IrcResultActionFactory.PROPERTY_QUITMESSAGE;
import static com.inet.taskplanner.irc.IrcResultActionFactory.PROPERTY_REALNAME;
import static com.inet.taskplanner.irc.IrcResultActionFactory.PROPERTY_SENDRESULTS;
import static com.inet.taskplanner.irc.IrcResultActionFactory.PROPERTY_SERVER;
import static com.inet.taskplanner.irc.IrcResultActionFactory.PROPERTY_SSL;
import static com.inet.taskplanner.irc.IrcResultActionFactory.PROPERTY_STARTMESSAGE;

import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.field.PasswordField;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;
import com.ircclouds.irc.api.Callback;
import com.ircclouds.irc.api.IRCApiImpl;
import com.ircclouds.irc.api.IServerParameters;
import com.ircclouds.irc.api.domain.IRCServer;
import com.ircclouds.irc.api.state.IIRCState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Result action that posts a message and optionally the text results to an IRC channel.
 */
public class IrcResultAction extends ResultAction {
    /**
     * Monitor that handle waits on and both connect callbacks notify; ErrorHolder.done is read and
     * written only while holding it.
     */
    private Object lock = new Object();

    /**
     * Property map of the definition, taken once at construction and read by every server
     * parameter getter and by both callbacks.
     */
    private Map<String, String> properties;

    /**
     * Volatile because stopRequested() sets it from a different call than handle, and handle and
     * the connect callback read it.
     */
    private volatile boolean stopRequested;

    /**
     * Constructor
     * 
     * @param definition the action definition
     */
    public IrcResultAction(ResultActionDefinition definition) {
        this.properties = definition.getProperties();
    }

    /**
     * Returns defaultValue only when the key is absent; an empty stored string is returned as it
     * is.
     */
    static String getProperty(Map<String, String> properties, String name, String defaultValue) {
        String value = properties.get(name);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(List<JobResultContainer> jobResultContainers) throws TaskExecutionException {
        setProgress(0);
        // Each getter reads the properties when the IRC library calls it, not when this object is
        // built.
        IServerParameters serverParameters = new IServerParameters() {
            @Override
            public IRCServer getServer() {
                // The password is stored encoded. If decoding throws IOException, the error is
                // logged and the stored string is passed on unchanged; a missing or empty password
                // is passed on without decoding.
                String password = getProperty(properties, PROPERTY_PASSWORD, null);
                if (password != null && !password.isEmpty()) {
                    try {
                        password = PasswordField.decodePassword(password);
                    } catch (IOException e) {
                        TaskPlannerIrcServerPlugin.LOGGER.error(e);
                    }
                }
                // The port defaults to 6667, and a non-numeric value makes parseInt throw
                // NumberFormatException. Boolean.valueOf yields true only for "true" in any letter
                // case, so any other text turns SSL off.
                return new IRCServer(ResultActionHelper.getNonEmptyProperty(properties, PROPERTY_SERVER),
                        Integer.parseInt(ResultActionHelper.getNonEmptyProperty(properties, PROPERTY_PORT, "6667")), password,
                        Boolean.valueOf(ResultActionHelper.getNonEmptyProperty(properties, PROPERTY_SSL, "false")));
            }

            @Override
            public String getRealname() {
                return ResultActionHelper.getNonEmptyProperty(properties, PROPERTY_REALNAME, "Task Planner IRC Bot");
            }

            @Override
            public String getNickname() {
                return ResultActionHelper.getNonEmptyProperty(properties, PROPERTY_NICKNAME, "taskbot");
            }

            @Override
            public String getIdent() {
                return ServerPluginManager.getInstance().getCorePluginId();
            }

            @Override
            public List<String> getAlternativeNicknames() {
                String nickname = ResultActionHelper.getNonEmptyProperty(properties, PROPERTY_NICKNAME, "taskbot");
                // Fallback nicknames derived from the main one; for "taskbot" these are
                // "_taskbot", "__taskbot" and "taskbot2".
                return Arrays.asList("_" + nickname, "__" + nickname, nickname + "2");
            }
        };
        // Carries the outcome of the connect callback back to this thread.
        ErrorHolder runError = new ErrorHolder();
        StringBuilder message = new StringBuilder();
        {
            // The message always starts with the configured start message, or with the localized
            // default when none is set.
            message.append(ResultActionHelper.getNonEmptyProperty(properties, PROPERTY_STARTMESSAGE, TaskPlannerIrcServerPlugin.MSG
                .getMsg("taskplanner.irc.resulthandler.startmessage.default")));
            if (Boolean.parseBoolean(ResultActionHelper.getNonEmptyProperty(properties, PROPERTY_SENDRESULTS, "false"))) {
                List<Result> resultList = new ArrayList<>();
                jobResultContainers.forEach(container -> {
                    // TEXT results of all containers are merged in container order, so the text
                    // appears in the same order.
                    resultList.addAll(container.getResults(ResultFlavor.TEXT));
                });
                for (int i = 0; i < resultList.size(); i++) {
                    // A stop while building returns without connecting and leaves progress where
                    // it was.
                    if (stopRequested) {
                        return;
                    }
                    Result result = resultList.get(i);
                    try {
                        // The cast expects every TEXT-flavor result to be a TextResult; any
                        // exception here, including a failed cast, is rethrown wrapped in
                        // TaskExecutionException.
                        String text = ((TextResult)result).getText();
                        if (text != null && !text.trim().isEmpty()) {
                            // The first result is preceded by one newline and later ones by two,
                            // which leaves an empty line between results. For example, start
                            // message "Done" with results "a" and "b" gives "Done\na\n\nb".
                            if (i > 0) {
                                message.append("\n");
                            }
                            message.append("\n");
                            message.append(text.trim());
                        }
                        // Integer progress across the first half; with 4 results it reads 12, 25,
                        // 37 and 50.
                        setProgress(50 * (i + 1) / resultList.size());
                    } catch (Throwable e) {
                        throw new TaskExecutionException(e);
                    }
                }
            }
        }
        if (stopRequested) {
            return;
        }
        IRCApiImpl api = new IRCApiImpl(Boolean.FALSE);
        api.connect(serverParameters, new Callback<IIRCState>() {

            @Override
            public void onFailure(Exception e) {
                try {
                    runError.error = e;
                    api.disconnect(ResultActionHelper.getNonEmptyProperty(properties, PROPERTY_QUITMESSAGE,
                            TaskPlannerIrcServerPlugin.MSG.getMsg("taskplanner.irc.resulthandler.quitmessage.default")));
                } finally {
                    // Done is set in finally, so handle wakes even if disconnect throws.
                    synchronized (lock) {
                        runError.done = true;
                        lock.notifyAll();
                    }
                }
            }

            @Override
            public void onSuccess(IIRCState iircState) {
                try {
                    // If a stop arrived before the connection succeeded, nothing is joined or
                    // sent, but the bot still disconnects.
                    if (!stopRequested) {
                        String channel = ResultActionHelper.getNonEmptyProperty(properties, PROPERTY_CHANNEL, "#tasks");
                        api.joinChannel(channel);
                        // The message is trimmed first, then split at each newline together with
                        // any carriage returns before it. For example, "A\r\n\r\nB" becomes "A",
                        // "" and "B".
                        String[] lines = message.toString().trim().split("\r*\n");
                        for (int i = 0; i < lines.length && !stopRequested; i++) {
                            // Tabs are expanded to four spaces before sending.
                            String line = lines[i].replace("\t", "    ");
                            if (line.isEmpty()) {
                                // empty lines are sent as a single space
                                line = " ";
                            }
                            // A line such as "/me waves" is sent as an action with the text
                            // "waves".
                            if (line.startsWith("/me ")) {
                                api.act(channel, line.substring(4));
                            } else {
                                api.message(channel, line);
                            }
                            // Progress across the second half; with 3 lines it reads 66, 82 and
                            // 99, and handle sets 100 after the wait.
                            setProgress(50 + 49 * (i + 1) / lines.length);
                        }
                    }
                    api.disconnect(ResultActionHelper.getNonEmptyProperty(properties, PROPERTY_QUITMESSAGE,
                            TaskPlannerIrcServerPlugin.MSG.getMsg("taskplanner.irc.resulthandler.quitmessage.default")));
                } catch (RuntimeException e) {
                    // Only runtime exceptions are captured here; done is still set in finally.
                    runError.error = e;
                } finally {
                    synchronized (lock) {
                        runError.done = true;
                        lock.notifyAll();
                    }
                }
            }
        });
        // wait until the connect callback has finished
        synchronized (lock) {
            try {
                // The loop skips waiting if the callback already finished before the lock was
                // taken, and it also covers spurious wakeups.
                while (!runError.done) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt during the wait ends the action with a TaskExecutionException.
                throw new TaskExecutionException(e);
            }
        }
        // An error recorded by either callback fails the action after the connection attempt has
        // finished.
        if (runError.error != null) {
            throw new TaskExecutionException(runError.error);
        }
        setProgress(100);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopRequested() {
        // Stops at the next check in handle or in the send loop; a line already being sent is not
        // interrupted.
        stopRequested = true;
    }

    /**
     * Holds the error reported by the connect callback.
     */
    private static class ErrorHolder {

        /**
         * Set by a callback before done is set under the lock, and read by handle only after it
         * sees done.
         */
        private Exception error;

        private boolean done;

    }
}
