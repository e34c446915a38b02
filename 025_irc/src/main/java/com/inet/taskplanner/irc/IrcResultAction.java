/*
 * Sends a task planner job's text results to an IRC channel. handle gathers the start message and,
 * if enabled, every non-blank text result into one buffer, then connects through the IRC library.
 * The success callback joins the channel, posts the buffer line by line and disconnects, while the
 * failure callback records the exception and disconnects. The calling thread waits on a shared
 * lock until a callback sets the done flag, then rethrows any recorded exception. Progress goes
 * from 0 to 50 while gathering and from 50 to 99 while sending, and stopRequested sets a flag that
 * is checked between steps.
 */
package com.inet.taskplanner.irc;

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
 * This class handles the task to send the job results to an IRC room.
 *
 */
public class IrcResultAction extends ResultAction
{
    /**
     * Monitor shared by handle and the connection callbacks; it guards holder.done so the waiting
     * thread wakes once a callback has finished.
     */
    private Object lock;

    /**
     * Configuration of this action, read by the server parameters and by both callbacks.
     */
    private Map<String, String> properties;

    /**
     * Written by stopRequested and read both in handle and in the connection callback, so volatile
     * makes the write visible across threads.
     */
    private volatile boolean cancelled;

    /**
     * Creates a new instance.
     *
     * @param resultActionDefinition the definition of result action.
     */
    public IrcResultAction( ResultActionDefinition resultActionDefinition )
    {
        lock = new Object();
        properties = resultActionDefinition.getProperties();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.taskplanner.server.api.action.ResultAction#handle(java.util.List)
     */
    @Override
    public void handle( final List<JobResultContainer> results ) throws TaskExecutionException
    {
        setProgress(0);

        // Configure settings
        IServerParameters serverParameters = new IServerParameters()
        {
            @Override
            public IRCServer getServer()
            {
                // A missing password stays null, and an empty one is passed on unchanged because
                // decoding is skipped.
                String encryptedPassword = getPropertyOrDefault(properties, "password", null);
                String password = encryptedPassword;
                if (encryptedPassword != null && !encryptedPassword.isEmpty())
                {
                    try
                    {
                        password = PasswordField.decodePassword(encryptedPassword);
                    }
                    catch( IOException e )
                    {
                        // When decoding fails the error is only logged, and the still encoded
                        // value is used as the password.
                        TaskPlannerIrcServerPlugin.LOGGER.error(e);
                    }
                }
                // The server property has no default, the port defaults to 6667 and SSL to false;
                // a non-numeric port makes parseInt throw NumberFormatException.
                return new IRCServer(ResultActionHelper.getNonEmptyProperty(properties, "server"),
                                     Integer.parseInt(ResultActionHelper.getNonEmptyProperty(properties, "port", "6667")),
                                     password,
                                     Boolean.valueOf(ResultActionHelper.getNonEmptyProperty(properties, "ssl", "false")));
            }

            @Override
            public String getRealname()
            {
                return ResultActionHelper.getNonEmptyProperty(properties, "realname", "Task Planner IRC Bot");
            }

            @Override
            public String getNickname()
            {
                return ResultActionHelper.getNonEmptyProperty(properties, "nickname", "taskbot");
            }

            @Override
            public String getIdent()
            {
                return ServerPluginManager.getInstance().getCorePluginId();
            }

            @Override
            public List<String> getAlternativeNicknames()
            {
                String nickname = ResultActionHelper.getNonEmptyProperty(properties, "nickname", "taskbot");
                // For the nickname "taskbot" the alternatives are "_taskbot", "__taskbot" and
                // "taskbot2".
                return Arrays.asList(new String[]{"_" + nickname, "__" + nickname, nickname + "2"});
            }
        };

        // Filled in by a callback thread and read here after the wait; the callbacks write it
        // before the synchronized block that sets done, so the lock makes those writes visible.
        final ExceptionHolder holder = new ExceptionHolder();
        // Read by the success callback, so it must be complete before connect is called.
        StringBuilder output = new StringBuilder();

        // Start message
        String startMessage = ResultActionHelper.getNonEmptyProperty(properties,
                                                                     "startmessage",
                                                                     TaskPlannerIrcServerPlugin.MSG.getMsg("taskplanner.irc.resulthandler.startmessage.default"));
        output.append(startMessage);

        // Process task results
        if (Boolean.parseBoolean(ResultActionHelper.getNonEmptyProperty(properties, "sendresults", "false")))
        {
            List<Result> textResults = new ArrayList<>();
            for (JobResultContainer jobResultContainer : results)
                textResults.addAll(jobResultContainer.getResults(ResultFlavor.TEXT));

            for (int i = 0; i < textResults.size(); i++)
            {
                // Cancelling here returns before any connection is made, and progress is not set
                // to 100.
                if (cancelled)
                    return;

                Result result = textResults.get(i);
                try
                {
                    // Every TEXT flavor result is cast to TextResult; a failing cast is caught
                    // below and rethrown as a TaskExecutionException.
                    String text = ((TextResult)result).getText();
                    if (text != null && !text.trim().isEmpty())
                    {
                        // With start message "S" and texts "a" and "b" the buffer becomes
                        // "S\na\n\nb": the first result follows directly, and later ones are
                        // preceded by a blank line.
                        if (i > 0)
                            output.append("\n");
                        output.append("\n").append(text.trim());
                    }

                    // Gathering fills the first half of the progress; with 4 results integer
                    // division gives 12, 25, 37 and 50.
                    setProgress(50 * (i + 1) / textResults.size());

                }
                catch( Throwable e )
                {
                    throw new TaskExecutionException(e);
                }
            }
        }

        if (cancelled)
            return;

        // Establish connection
        IRCApiImpl api = new IRCApiImpl(false);
        // connect takes a callback; the wait on lock below blocks until that callback has run.
        api.connect(serverParameters, new Callback<IIRCState>()
        {
            @Override
            public void onSuccess( IIRCState ircState )
            {
                try
                {
                    if (!cancelled)
                    {
                        String channel = ResultActionHelper.getNonEmptyProperty(properties, "channel", "#tasks");
                        api.joinChannel(channel);

                        String message = output.toString().trim();
                        // CRLF and LF both end a line because of the "\r*\n" pattern; the buffer
                        // is trimmed first, so leading and trailing blank lines are dropped.
                        String[] messages = message.split("\r*\n");
                        for (int i = 0; i < messages.length; i++)
                        {
                            if (cancelled)
                                break;

                            message = messages[i].replace("\t", "    ");
                            // An empty line is sent as a single space so that the blank line is
                            // kept.
                            if (message.isEmpty())
                                message = " ";

                            // A line such as "/me waves" is sent as an action with the text
                            // "waves".
                            if (message.startsWith("/me "))
                                api.act(channel, message.substring(4));
                            else
                                api.message(channel, message);

                            // Sending fills progress from 50 to 99; with 2 lines it reaches 74 and
                            // then 99.
                            setProgress(49 * (i + 1) / messages.length + 50);
                        }
                    }
                    // Finish message
                    String finishMessage = ResultActionHelper.getNonEmptyProperty(properties,
                                                               "quitmessage",
                                                               TaskPlannerIrcServerPlugin.MSG.getMsg("taskplanner.irc.resulthandler.quitmessage.default"));
                    // Disconnect also runs when cancelled, in which case no channel was joined.
                    api.disconnect(finishMessage);
                }
                catch( RuntimeException e )
                {
                    // Only runtime exceptions are kept, and handle rethrows them once the wait
                    // ends.
                    holder.exception = e;
                }
                finally
                {
                    // Setting done in finally means handle wakes even when sending throws; without
                    // it handle would wait forever.
                    synchronized( lock )
                    {
                        holder.done = true;
                        lock.notifyAll();
                    }
                }
            }

            @Override
            public void onFailure( Exception e )
            {
                try
                {
                    // The connect failure is stored for handle, and a disconnect is still
                    // attempted.
                    holder.exception = e;
                    String finishMessage = ResultActionHelper.getNonEmptyProperty(properties,
                                                               "quitmessage",
                                                               TaskPlannerIrcServerPlugin.MSG.getMsg("taskplanner.irc.resulthandler.quitmessage.default"));
                    api.disconnect(finishMessage);
                }
                finally
                {
                    synchronized( lock )
                    {
                        holder.done = true;
                        lock.notifyAll();
                    }
                }
            }
        });

        synchronized( lock )
        {
            try
            {
                // The loop also covers a callback that finished before the wait began, and
                // spurious wakeups.
                while( !holder.done )
                {
                    lock.wait();
                }
            }
            catch( InterruptedException e )
            {
                throw new TaskExecutionException(e);
            }
        }

        // An exception from either callback ends handle with a TaskExecutionException before
        // progress reaches 100.
        if (holder.exception != null)
            throw new TaskExecutionException(holder.exception);
        setProgress(100);
    }

    /**
     * Returns the raw value of the property, or the default value if the property is not set.
     */
    static String getPropertyOrDefault( Map<String, String> propertiesMap, String property, String defaultValue )
    {
        // Only a missing key falls back to the default; an empty string is returned as stored.
        String result = propertiesMap.get(property);
        if (result == null)
            result = defaultValue;
        return result;
    }

    @Override
    public void stopRequested()
    {
        // Only sets the flag; the sending loops stop at their next check, but a wait that is
        // already running continues until a callback finishes.
        cancelled = true;
    }

    /**
     * Mutable result slot shared between the connection callbacks and handle, with done guarded by
     * lock.
     */
    private static class ExceptionHolder
    {
        private Exception exception;
        private boolean done;
    }
}
