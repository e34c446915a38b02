/*
 * Runs a task action repeatedly at the times a cron expression names, using a shared cron-utils
 * definition in which exactly one of day-of-month and day-of-week must be '?'. activate stores the
 * action and calls schedule, which parses the expression, finds the next execution after the later
 * of the last run and now, and posts a one-shot task on a single static scheduler thread. After
 * the action runs, that task calls schedule again from its own run time, so runs form a chain.
 * deactivate clears the action and raises a generation counter so that pending or in-flight tasks
 * from earlier activations stop the chain; all state changes synchronize on the trigger instance.
 */
package com.inet.taskplanner.server.api.trigger.cron;

import com.cronutils.model.Cron;
import com.cronutils.model.definition.CronConstraint;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.field.CronFieldName;
import com.cronutils.model.field.expression.QuestionMark;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import com.inet.id.GUID;
import com.inet.logging.LogID;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.trigger.Trigger;

import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Trigger that runs its action according to a cron expression.
 */
public class CronTrigger implements Trigger
{

    /**
     * Fields are minutes, hours, day-of-month, month and day-of-week, plus an optional year
     * limited to 1970-2099. Day-of-week uses 1-7 with Monday as 2, so Sunday is 1. getDefinition
     * returns this shared instance to every parser.
     */
    public static final CronDefinition cronDefinition = CronDefinitionBuilder.defineCron()
                                                                              .withMinutes()
                                                                              .and()
                                                                              .withHours()
                                                                              .and()
                                                                              .withDayOfMonth()
                                                                              .supportsHash()
                                                                              .supportsL()
                                                                              .supportsW()
                                                                              .supportsLW()
                                                                              .supportsQuestionMark()
                                                                              .and()
                                                                              .withMonth()
                                                                              .and()
                                                                              .withDayOfWeek()
                                                                              .withValidRange(1, 7)
                                                                              .withMondayDoWValue(2)
                                                                              .supportsHash()
                                                                              .supportsL()
                                                                              .supportsW()
                                                                              .supportsQuestionMark()
                                                                              .and()
                                                                              .withYear()
                                                                              .withValidRange(1970, 2099)
                                                                              .optional()
                                                                              .and()
                                                                              .withCronValidation(new CronConstraint(
                                                                                      "Both, a day-of-week AND a day-of-month parameter, are not supported.")
                                                                              {
                                                                                  // Rejects any expression unless exactly one of the
                                                                                  // two day fields is '?'. For example "0 12 ? * 2"
                                                                                  // passes, "0 12 * * 2" fails because day-of-month is
                                                                                  // not '?', and "0 12 ? * ?" fails because both are.
                                                                                  @Override
                                                                                  public boolean validate(Cron cron)
                                                                                  {
                                                                                      if (cron.retrieve(CronFieldName.DAY_OF_MONTH)
                                                                                              .getExpression() instanceof QuestionMark)
                                                                                      {
                                                                                          // Day-of-month is '?', so day-of-week must carry a
                                                                                          // real value.
                                                                                          return !(cron.retrieve(CronFieldName.DAY_OF_WEEK)
                                                                                                       .getExpression() instanceof QuestionMark);
                                                                                      }
                                                                                      else
                                                                                      {
                                                                                          // Day-of-month carries a value, so day-of-week must
                                                                                          // be '?'.
                                                                                          return cron.retrieve(CronFieldName.DAY_OF_WEEK)
                                                                                                     .getExpression() instanceof QuestionMark;
                                                                                      }

                                                                                  }
                                                                              })
                                                                              .instance();

    /**
     * One thread serves every CronTrigger instance, and actions run on it, so a long action delays
     * the start of every other cron trigger.
     */
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Latest task handed to the scheduler; deactivate cancels it, and the task replaces it when it
     * reschedules itself.
     */
    private ScheduledFuture<?> scheduledFuture;

    /**
     * Raised by deactivate. Each scheduled task captures the value it saw and does nothing once
     * the two differ.
     */
    private int generation;

    private String expression;

    private TriggerAction action;

    public CronTrigger(@Nonnull String expression)
    {
        // Only null is rejected here; syntax errors surface later, when schedule parses the
        // expression.
        if (expression == null)
        {
            throw new IllegalArgumentException("expression cannot be null!");
        }
        this.expression = expression;
    }

    @Override
    public void activate(GUID taskId, TriggerAction action)
    {
        this.action = action;
        // A null lastRun makes schedule start from getCurrentTime.
        schedule(null);
    }

    /**
     * Either starts the chain (lastRun null) or continues it after a run. A parse or validation
     * failure throws a RuntimeException, which the catch logs, leaving nothing scheduled.
     */
    private synchronized void schedule(ZonedDateTime lastRun)
    {
        // A null action means the trigger is not active, so nothing is scheduled.
        if (action == null)
        {
            return;
        }
        try
        {
            CronParser parser = new CronParser(getDefinition());
            Cron cron = parser.parse(expression);

            ExecutionTime executionTime = ExecutionTime.forCron(cron);
            final ZonedDateTime nextRun;
            // The base time is clamped to the real clock, so missed slots are skipped rather than
            // caught up. Example: last run 12:00:00 with the action finishing at 12:00:03 gives a
            // next execution after 12:00:03, not 12:00:00.
            ZonedDateTime now = lastRun != null ? lastRun : getCurrentTime();
            if (now.isBefore(ZonedDateTime.now()))
            {
                now = ZonedDateTime.now();
            }
            // Empty when no later time matches, e.g. a fixed year that has passed; that case only
            // logs and ends the chain.
            Optional<ZonedDateTime> result = executionTime.nextExecution(now);
            if (result.isPresent())
            {
                nextRun = result.get();
                // Whole seconds: next run 12:05:00 and current time 12:04:58.700 give 300 - 298 =
                // 2 seconds, since the millisecond division truncates.
                long delay = nextRun.toEpochSecond() - (System.currentTimeMillis() / 1000);
                if (TaskPlannerServerPlugin.LOGGER.isDebug())
                {
                    TaskPlannerServerPlugin.LOGGER.debug(String.format("[Cron] Run trigger for '%s' in %d seconds", expression, delay));
                }

                // Captured under the lock so the task can tell whether deactivate ran after it was
                // scheduled.
                final int scheduledGeneration = generation;
                this.scheduledFuture = scheduler.schedule(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Resets the LogID state at the start of each execution on the shared
                        // thread.
                        LogID.reset();
                        synchronized (CronTrigger.this)
                        {
                            // Stale task: the trigger was deactivated, or reactivated into a new
                            // generation, after this task was scheduled.
                            if (scheduledGeneration != generation || action == null)
                            {
                                return;
                            }
                            // The second truncation can let the task fire before nextRun. Example:
                            // firing at 12:04:59.900 gives 12:05:00 - 12:04:59 = 1 second, so the
                            // same Runnable is queued again with its captured generation and
                            // nextRun.
                            long delay = nextRun.toEpochSecond() - (System.currentTimeMillis() / 1000);
                            if (delay > 0)
                            {
                                scheduledFuture = scheduler.schedule(this, delay, TimeUnit.SECONDS);
                                return;
                            }
                        }
                        // The action runs outside the lock, so deactivate is not blocked while it
                        // executes.
                        if (TaskPlannerServerPlugin.LOGGER.isDebug())
                        {
                            TaskPlannerServerPlugin.LOGGER.debug(String.format("[Cron] trigger task for expression '%s'", expression));
                        }
                        try
                        {
                            runAction();
                        }
                        catch (RuntimeException e)
                        {
                            // A failing action is only logged, so the chain still goes on to the
                            // next execution.
                            TaskPlannerServerPlugin.LOGGER.error(e);
                        }
                        synchronized (CronTrigger.this)
                        {
                            // Skips rescheduling if deactivate ran while the action was executing.
                            if (scheduledGeneration == generation)
                            {
                                // schedule clamps nextRun to now, so an action that outlasts
                                // several slots skips them all.
                                schedule(nextRun);
                            }
                        }
                    }

                }, delay, TimeUnit.SECONDS);
            }
            else
            {
                // Expired expressions end the chain quietly at debug level.
                TaskPlannerServerPlugin.LOGGER.debug(String.format("[Cron] trigger '%s' is expired.", expression));
            }
        }
        catch (RuntimeException e)
        {
            // Reached for parse or validation failures and for any other RuntimeException while
            // computing the schedule.
            TaskPlannerServerPlugin.LOGGER.error(String.format("[Cron] Trigger for expression '%s' cannot be activated", expression));
            TaskPlannerServerPlugin.LOGGER.error(e);
        }
    }

    /**
     * Called on the scheduler thread without holding the trigger's lock.
     */
    protected void runAction()
    {
        action.run();
    }

    /**
     * Package-private source of the definition that schedule builds each parser from.
     */
    CronDefinition getDefinition()
    {
        return cronDefinition;
    }

    /**
     * Used only for the first scheduling; a value earlier than the real clock is replaced by it.
     */
    @Nonnull
    protected ZonedDateTime getCurrentTime()
    {
        return ZonedDateTime.now();
    }

    @Override
    public synchronized void deactivate()
    {
        // Clearing the action stops schedule and any task that has not yet started the action.
        action = null;
        // Makes every task scheduled so far stale, including one whose action is currently
        // running, so it won't reschedule.
        generation++;
        if (scheduledFuture != null)
        {
            // false lets an action that is already running finish; the generation check then ends
            // the chain.
            scheduledFuture.cancel(false);
            if (TaskPlannerServerPlugin.LOGGER.isDebug())
            {
                TaskPlannerServerPlugin.LOGGER.debug(String.format("[Cron] Trigger for '%s' canceled", expression));
            }
        }
    }

}
