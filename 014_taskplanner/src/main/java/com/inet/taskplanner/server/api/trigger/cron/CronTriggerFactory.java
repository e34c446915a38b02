package com.inet.taskplanner.server.api.trigger.cron;

import com.cronutils.model.Cron;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.model.time.generator.NoSuchValueException;
import com.cronutils.parser.CronParser;
import com.inet.annotations.PublicApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.taskplanner.server.api.trigger.time.TimeTriggerFactory;

import java.net.URL;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * Description provider for cron triggers.
 */
@PublicApi
public class CronTriggerFactory extends TriggerFactory<CronTrigger> {

  /** identifier for the trigger extension */
  public static final String EXTENSION_NAME = "trigger.cron";

  /** Wizard field name for cron expressions */
  public static final String PROP_CRON_EXPRESSION = "trigger.cron.expression";

  /**
   * Default constructor.
   */
  public CronTriggerFactory() {
    super(EXTENSION_NAME);
  }

  @Override
  public TriggerInfo getInformation(GUID userKey) {
    String displayname = TaskPlannerServerPlugin.MSG.getMsg("trigger.cron.name");
    String description = TaskPlannerServerPlugin.MSG.getMsg("trigger.cron.description");
    URL iconURL = getClass().getResource("/com/inet/taskplanner/server/api/trigger/cron/cron.png");
    return new TriggerInfo(getExtensionName(), displayname, description, iconURL, "taskplanner.trigger.cron", createFields());
  }

  private List<Field> createFields() {
    List<Field> pages = new ArrayList<>();

    TimeTriggerFactory.addTimeZoneDifferenceHintIfRequired(pages);

    TextField expression = new TextField(PROP_CRON_EXPRESSION, TaskPlannerServerPlugin.MSG.getMsg(PROP_CRON_EXPRESSION));
    ZonedDateTime defaultTime = ZonedDateTime.now().plusHours(1);
    // default: one hour from now, on that day of every month
    String DEFAULT_CRON_EXPRESSION = defaultTime.getMinute() + " " + defaultTime.getHour() + " " + defaultTime.getDayOfMonth() + " * ? *";
    expression.setValue(DEFAULT_CRON_EXPRESSION);
    // The key that updateValues() returns matches the "label.nextexecutions" field added below, so
    // that label can be refreshed when the expression changes.
    expression.setUpdateValuesOnChange(true);
    pages.add(expression);

    TriggerDefinition cdef = new TriggerDefinition(getExtensionName());
    // This throwaway definition holds only the default expression, so the initial label shows the
    // next executions of that default.
    cdef.setProperty(expression.getKey(), expression.getValue());
    pages.add(new LabelField("label.syntax",
                             TaskPlannerServerPlugin.MSG.getMsg("trigger.cron.syntax"),
                             TaskPlannerServerPlugin.MSG.getMsg("trigger.cron.syntax.description")));
    pages.add(new LabelField("label.nextexecutions",
                             TaskPlannerServerPlugin.MSG.getMsg("trigger.cron.summary.nextExecutionsLabel"),
                             getNextExecutionsSummaryText(getNextExecutionTimes(cdef))));

    return pages;
  }

  @Override
  public Map<String, String> updateValues(TriggerDefinition trigger, GUID userKey) {
    Map<String, String> updateFields = new HashMap<>();
    updateFields.put("label.nextexecutions", getNextExecutionsSummaryText(getNextExecutionTimes(trigger)));
    return updateFields;
  }

  /**
   * @param nextExecutionDates list of 1-n next execution dates
   * @return string representation of the summary content (used in wizard and trigger summary)
   */
  public static String getNextExecutionsSummaryText(List<ZonedDateTime> nextExecutionDates) {
    StringBuilder sb = new StringBuilder();
    List<SummaryEntry> nextExecutionsAsSummary = null;
    try {
      // Any Throwable, including formatting errors, is swallowed. That result and an empty date
      // list both end in the "unknown" message.
      nextExecutionsAsSummary = getNextExecutionsAsSummary(nextExecutionDates);
    } catch (Throwable t) {
      // ignored, the unknown message is shown instead
    }
    if (nextExecutionsAsSummary != null) {
      for (SummaryEntry entry : nextExecutionsAsSummary) {
        if (sb.length() > 0) {
          sb.append("\n");
        }
        sb.append(entry.getValue());
      }
    }
    if (sb.length() == 0) {
      sb.append(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.msg.unknown"));
    }
    return sb.toString();
  }

  @Override
  public void validate(TriggerDefinition trigger, GUID taskID) throws ValidationException {
    String cron = trigger.getProperty(PROP_CRON_EXPRESSION);
    // A whitespace-only expression is rejected here, before it reaches the parser.
    if (cron == null || cron.trim().isEmpty()) {
      throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("trigger.cron.error.noExpression"));
    }

    // false keeps expressions that are already stored from being logged at info level on every
    // validation.
    String error = getExpressionError(cron, false);
    if (error != null) {
      throw new ValidationException(error);
    }
  }

  /**
   * Test if an cron expression is valid.
   * 
   * @param cronString cron expression
   * @return null, if the cron expression is valid, an error message (with details what is wrong) otherwise
   */
  public static String validateCronExpression(@Nullable String cronString) {
    return getExpressionError(cronString, true);
  }

  /**
   * see {@link #validateCronExpression(String)}
   */
  private static String getExpressionError(@Nullable String cronString, boolean containsUserInput) {
    try {
      CronParser parser = new CronParser(CronTrigger.cronDefinition);
      Cron cron = parser.parse(cronString);

      ExecutionTime executionTime = ExecutionTime.forCron(cron);
      // Walks up to 11 executions so that generator errors surface as exceptions. Running out of
      // executions early is not an error.
      Optional<ZonedDateTime> next = executionTime.nextExecution(ZonedDateTime.now());
      // compute up to 10 following executions; errors in the expression show up as exceptions here
      int i = 0;
      while (i < 10 && next.isPresent()) {
        next = executionTime.nextExecution(next.get());
        i++;
      }

    } catch (IllegalArgumentException | NullPointerException e) {
      if (e.getCause() instanceof NoSuchValueException) {
        TaskPlannerServerPlugin.LOGGER.warn(e);
      } else if (e.getMessage().contains("Values must not be empty")) {
        // this seems to be an invalid argument in the API
        if (containsUserInput) {
          TaskPlannerServerPlugin.LOGGER.warn(e);
        }
        // This branch returns an error message even when the exception is not logged.
        return TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.implementationBug",
                                                  cronString,
                                                  ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class)
                                                      .getDefaultSupportAddress());
      } else {
        if (containsUserInput) {
          TaskPlannerServerPlugin.LOGGER.info(e);
        }
        return TaskPlannerServerPlugin.MSG.getMsg("trigger.cron.error.expressionInvalid", e.getMessage());
      }
    }
    return null;
  }

  @Override
  protected CronTrigger createInstanceFrom(TriggerDefinition triggerDefinition, GUID taskId) {
    String cron = triggerDefinition.getProperty(PROP_CRON_EXPRESSION);
    return new CronTrigger(cron);
  }


  @Override
  public SummaryInfo getSummary(TriggerDefinition triggerDefinition) {
    List<SummaryEntry> summaryEntries = new ArrayList<>();
    String cron = triggerDefinition.getProperty(PROP_CRON_EXPRESSION);
    summaryEntries.add(new SummaryEntry(TaskPlannerServerPlugin.MSG.getMsg(PROP_CRON_EXPRESSION), cron));
    summaryEntries.addAll(getNextExecutionsAsSummary(getNextExecutionTimes(triggerDefinition)));
    return new SummaryInfo(summaryEntries);
  }

  /**
   * @param nextExecutionDates list of 1-n next execution dates
   * @return one summary entry per execution date; only the first one carries the next executions label
   */
  public static List<SummaryEntry> getNextExecutionsAsSummary(List<ZonedDateTime> nextExecutionDates) {
    List<SummaryEntry> result = new ArrayList<>();

    if (!nextExecutionDates.isEmpty()) {
      // Medium date and short time in the client locale. The date-time itself keeps its own zone,
      // which is the server's default zone when it comes from ZonedDateTime.now().
      DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
          .withLocale(ClientLocale.getThreadLocale());

      for (ZonedDateTime zonedTime : nextExecutionDates) {
        String nextExecutionsFormatted = zonedTime.format(dateTimeFormatter);

        // The client-local time is appended only when the client time zone differs from the server
        // default.
        if (!Objects.equals(ClientTimezone.getTimeZone(), TimeZone.getDefault())) {
          nextExecutionsFormatted += "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0" // non-breaking spaces as separator
              + TaskPlannerServerPlugin.MSG.getMsg("trigger.cron.summary.nextExecutionsLabel.suffixLocalTime",
                                                   zonedTime.format(dateTimeFormatter
                                                       .withZone(ClientTimezone.getTimeZone().toZoneId())));
        }
        // Only the first entry carries the label. Later entries have a null label and show as
        // continuation lines.
        if (result.isEmpty()) {
          result.add(new SummaryEntry(TaskPlannerServerPlugin.MSG.getMsg("trigger.cron.summary.nextExecutionsLabel"),
                                      nextExecutionsFormatted));
        } else {
          result.add(new SummaryEntry(null, nextExecutionsFormatted));
        }
      }
    }
    return result;
  }

  @Override
  public List<ZonedDateTime> getNextExecutionTimes(TriggerDefinition triggerDefinition) {
    String cron = triggerDefinition.getProperty(PROP_CRON_EXPRESSION);
    return getNextExecutionsForCronExpression(cron);
  }

  /**
   * @param cronExpression the cron expression
   * @return next three configured executions from now, possibly an empty list if cronExpression is not matching anything on current timezone
   */
  public static List<ZonedDateTime> getNextExecutionsForCronExpression(String cronExpression) {
    return getNextExecutionsForCronExpression(cronExpression, ZonedDateTime.now(), null);
  }

  /**
   * @param cronExpression the cron expression
   * @param startDate from this time, it returns the next 3 executions
   * @param acceptDate filter which can be used to remove a possible matching day for the expression (or null if all days should be returned)
   * @return next three configured executions from startDate, possibly an empty list if cronExpression is not matching anything on current timezone
   */
  public static List<ZonedDateTime> getNextExecutionsForCronExpression(String cronExpression, ZonedDateTime startDate, @Nullable Predicate<ZonedDateTime> acceptDate) {
    List<ZonedDateTime> result = new ArrayList<>(3);
    try {
      CronParser parser = new CronParser(CronTrigger.cronDefinition);
      Cron cron = parser.parse(cronExpression);
      ExecutionTime executionTime = ExecutionTime.forCron(cron);

      // Each search starts from the previous result, so there are at most 3 results.
      Optional<ZonedDateTime> next = Optional.of(startDate);
      while (result.size() < 3) {
        next = executionTime.nextExecution(next.get());
        // A date rejected by acceptDate is not added, but the search still moves past it.
        if (next.isPresent() && (acceptDate == null || acceptDate.test(next.get()))) {
          result.add(next.get());
        } else if (!next.isPresent()) {
          // no log message for a single execution of a six field expression
          if (result.size() != 1 || cronExpression.trim().split(" ").length != 6) {
            // not valid anymore
            TaskPlannerServerPlugin.LOGGER.debug("cron expression has no future executions: " + cronExpression);
          }
          return result;
        }
      }

      return result;
    } catch (Exception e) {
      TaskPlannerServerPlugin.LOGGER.debug("cron expression: " + cronExpression);
      TaskPlannerServerPlugin.LOGGER.debug(e);
    }
    return result;
  }

}
