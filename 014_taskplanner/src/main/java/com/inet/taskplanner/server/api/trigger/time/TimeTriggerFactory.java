/*
 * Builds the editor form for a time-based trigger, checks saved trigger definitions, and turns
 * them into trigger instances and previews of upcoming runs. A definition whose repeat property is
 * CUSTOM is handled by TimeTriggerForCustomSettings; every other interval is handled by
 * RepeatingTimeTrigger, and its upcoming runs come from a cron expression plus an optional
 * two-week filter. createFields assembles fields whose visibility depends on the repeat and
 * custom-type selections, then fills a summary label and a next-executions label from a temporary
 * definition. updateValues recomputes those two labels under the same keys from the user's current
 * definition. validate collects every problem into one list and throws a single
 * ValidationException only at the end.
 */
package com.inet.taskplanner.server.api.trigger.time;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.DateField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.NumberField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TimeField;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.taskplanner.server.api.trigger.cron.CronTriggerFactory;
import com.inet.taskplanner.server.webinterface.TaskDescriptions;

import java.net.URL;
import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Predicate;

/**
 * Factory for a Task Planner trigger, that allows static date configuration.
 *
 */
@PublicApi
@SuppressWarnings({"unchecked", "initialization.fields.uninitialized"})
public class TimeTriggerFactory extends TriggerFactory<Trigger> {

    /** The name of this extension / trigger. */
    public static final String EXTENSION_NAME = "trigger.time";


    /** The property defining the start date. */
    public static final String PROP_START_DAY = "start.day";

    /** The property defining the start time. */
    public static final String PROP_START_TIME = "start.time";

    /** The property defining how often the trigger should be executed after start date. */
    public static final String PROP_REPEAT_SELECT = "repeat.select";

    /** This property defines the day of month or day of week that's monthly recurrence is based upon. */
    public static final String PROP_WHICH_SELECT = "which.select";


    /**
     * A new instance.
     */
    public TimeTriggerFactory() {
        // Passes EXTENSION_NAME to the base class as this factory's extension name; createFields
        // and getInformation read it back through getExtensionName.
        super(EXTENSION_NAME);
    }

    @Override
    protected Trigger createInstanceFrom(TriggerDefinition triggerDefinition, GUID taskID) {
        // Nothing here catches a missing or unknown repeat value, so a definition reaching this
        // point should already have passed validate. CUSTOM goes to TimeTriggerForCustomSettings,
        // and every other interval, NONE included, goes to RepeatingTimeTrigger.
        if( RepeatInterval.valueOf(triggerDefinition.getProperty(PROP_REPEAT_SELECT)) == RepeatInterval.CUSTOM) {
            return new TimeTriggerForCustomSettings(triggerDefinition);
        }
        return new RepeatingTimeTrigger(triggerDefinition);
    }

    @Override
    public TriggerInfo getInformation(GUID taskID) {
        String name = TaskPlannerServerPlugin.MSG.getMsg("trigger.time.name");
        String desc = TaskPlannerServerPlugin.MSG.getMsg("trigger.time.description");
        // The leading slash makes the path absolute on the classpath; getResource returns null if
        // the icon is not there.
        URL url = getClass().getResource("/com/inet/taskplanner/server/api/trigger/time/time.png");

        // The field list is rebuilt on every call, so the default start time and the time zone
        // hint reflect the moment and the client of this request.
        return new TriggerInfo(getExtensionName(), name, desc, url, "taskplanner.trigger.time", createFields());
    }

    /**
     * Create fields for editor and summary.
     *
     * @return fields for editor and summary
     */
    @SuppressWarnings("boxing")
    private List<Field> createFields() {

        ArrayList<Field> fields = new ArrayList<>();

        // Runs before any other field is added, so when the hint is needed it is the first entry
        // in the list.
        addTimeZoneDifferenceHintIfRequired(fields);

        // Default start is one hour ahead: 3600 * 1000 = 3,600,000 ms added to the current time,
        // small enough for int arithmetic before widening to long.
        Date defaultTask = new Date(System.currentTimeMillis() + 3600 * 1000);

        DateField startDayField = new DateField(PROP_START_DAY, TaskPlannerServerPlugin.MSG.getMsg("trigger.time.start.day"));
        // Both the day field and the time field receive the same full epoch-millisecond string;
        // validate later requires each of them to parse with Long.parseLong.
        startDayField.setValue(String.valueOf(defaultTask.getTime()));
        startDayField.setUpdateValuesOnChange(true);
        fields.add(startDayField);

        TimeField startTimeField = new TimeField(PROP_START_TIME, TaskPlannerServerPlugin.MSG.getMsg("trigger.time.start.time"));
        startTimeField.setValue(String.valueOf(defaultTask.getTime()));
        startTimeField.setUpdateValuesOnChange(true);
        fields.add(startTimeField);


        // Keys are the enum constant names, so the stored value round-trips through
        // RepeatInterval.valueOf in createInstanceFrom, validate and getNextExecutionTimes.
        List<LocalizedKey> repeatList = new ArrayList<>();
        repeatList.add(new LocalizedKey(RepeatInterval.NONE.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.repeat.none")));
        repeatList.add(new LocalizedKey(RepeatInterval.DAILY.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.repeat.daily")));
        repeatList.add(new LocalizedKey(RepeatInterval.WORKDAYS.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.repeat.workdays")));
        repeatList.add(new LocalizedKey(RepeatInterval.WEEKLY.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.repeat.weekly")));
        repeatList.add(new LocalizedKey(RepeatInterval.TWOWEEKS.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.repeat.twoweeks")));
        repeatList.add(new LocalizedKey(RepeatInterval.MONTHLY.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.repeat.monthly")));
        repeatList.add(new LocalizedKey(RepeatInterval.QUARTERLY.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.repeat.quarterly")));
        repeatList.add(new LocalizedKey(RepeatInterval.YEARLY.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.exection.yearly")));
        repeatList.add(new LocalizedKey(RepeatInterval.CUSTOM.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.exection.custom")));

        Field repeatSelectField = new SelectField(PROP_REPEAT_SELECT, TaskPlannerServerPlugin.MSG.getMsg(PROP_REPEAT_SELECT), repeatList);
        // NONE is the default, so a fresh form describes a schedule with no repetition.
        repeatSelectField.setValue(RepeatInterval.NONE.name());
        repeatSelectField.setUpdateValuesOnChange(true);
        fields.add(repeatSelectField);

        List<FieldCondition> monthly = new ArrayList<>();
        // The which-select field is visible only while the repeat selection equals MONTHLY.
        monthly.add(FieldCondition.visible(repeatSelectField, FieldCondition.OP.equals, RepeatInterval.MONTHLY.name()));

        List<LocalizedKey> whichList = new ArrayList<>();
        // This list is reused for the custom monthly cardinality field, so both selects offer the
        // same MonthlyDay names as keys.
        whichList.add(new LocalizedKey(MonthlyDay.INITIAL.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.which.initial")));
        whichList.add(new LocalizedKey(MonthlyDay.FIRST.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.which.first")));
        whichList.add(new LocalizedKey(MonthlyDay.SECOND.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.which.second")));
        whichList.add(new LocalizedKey(MonthlyDay.THIRD.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.which.third")));
        whichList.add(new LocalizedKey(MonthlyDay.FOURTH.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.which.fourth")));
        whichList.add(new LocalizedKey(MonthlyDay.LAST.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.which.last")));

        Field whichSelectField = new SelectField(PROP_WHICH_SELECT, TaskPlannerServerPlugin.MSG.getMsg(PROP_WHICH_SELECT), whichList);
        whichSelectField.setConditions(monthly);
        // validate checks this value only when the repeat selection is MONTHLY; for other
        // intervals it is ignored.
        whichSelectField.setValue(MonthlyDay.INITIAL.name());
        whichSelectField.setUpdateValuesOnChange(true);
        fields.add(whichSelectField);


        //Options for the custom repeat settings, if RepeatInterval == 'custom'

        List<LocalizedKey> types = new ArrayList<>();
        // Custom interval types are stored as the strings "1", "2" and "3"; validate parses them
        // and accepts only values equal to the INTERVALTYPE_DAILY, INTERVALTYPE_WEEKLY or
        // INTERVALTYPE_MONTHLY constants of TimeTriggerForCustomSettings.
        types.add(new LocalizedKey("1", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.customtype.daily"))); //daily
        types.add(new LocalizedKey("2", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.customtype.weekly"))); //weekly
        types.add(new LocalizedKey("3", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.customtype.monthly"))); //monthly

        Field customTypeField = new SelectField("custom.intervaltype", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.custom.intervaltype"), types);
        // One condition object is shared by the type field and the interval field, so both show
        // only while the repeat selection equals CUSTOM.
        FieldCondition customMode = FieldCondition.visible(repeatSelectField, FieldCondition.OP.equals, RepeatInterval.CUSTOM.name());
        customTypeField.setConditions(Collections.singletonList(customMode));
        customTypeField.setValue("1"); //by default, execute daily
        customTypeField.setUpdateValuesOnChange(true);
        fields.add(customTypeField);

        // These two conditions depend only on the custom type value, "3" for the monthly fields
        // and "2" for the weekly field.
        FieldCondition monthlySelection = FieldCondition.visible(customTypeField, FieldCondition.OP.equals, "3");
        FieldCondition weeklySelection = FieldCondition.visible(customTypeField, FieldCondition.OP.equals, "2");

        NumberField customInterval = new NumberField("custom.interval", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.custom.interval"));
        // Default interval is 1; validate rejects any value that is not a whole number above zero,
        // such as "0", "-2" or "abc".
        customInterval.setValue(String.valueOf(1)); //default: every 1 days/months (dependent on the selected type))
        customInterval.setUpdateValuesOnChange(true);
        customInterval.setConditions(Collections.singletonList(customMode));
        fields.add(customInterval);

        //the weekly settings
        List<LocalizedKey> weekDays = new ArrayList<>();
        // Keys are DayOfWeek constant names, which is the form validate checks with
        // DayOfWeek.valueOf.
        weekDays.add(new LocalizedKey(DayOfWeek.MONDAY.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.weekday." + DayOfWeek.MONDAY.name())));
        weekDays.add(new LocalizedKey(DayOfWeek.TUESDAY.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.weekday." + DayOfWeek.TUESDAY.name())));
        weekDays.add(new LocalizedKey(DayOfWeek.WEDNESDAY.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.weekday." + DayOfWeek.WEDNESDAY.name())));
        weekDays.add(new LocalizedKey(DayOfWeek.THURSDAY.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.weekday." + DayOfWeek.THURSDAY.name())));
        weekDays.add(new LocalizedKey(DayOfWeek.FRIDAY.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.weekday." + DayOfWeek.FRIDAY.name())));
        weekDays.add(new LocalizedKey(DayOfWeek.SATURDAY.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.weekday." + DayOfWeek.SATURDAY.name())));
        weekDays.add(new LocalizedKey(DayOfWeek.SUNDAY.name(), TaskPlannerServerPlugin.MSG.getMsg("trigger.time.weekday." + DayOfWeek.SUNDAY.name())));
        Field customWeeklyInterval = new SelectField("custom.weekly.dayofweek", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.custom.dayofweek"), weekDays);
        customWeeklyInterval.setValue(DayOfWeek.MONDAY.name());
        customWeeklyInterval.setUpdateValuesOnChange(true);
        customWeeklyInterval.setConditions(Collections.singletonList(weeklySelection));
        fields.add(customWeeklyInterval);

        //the monthly settings
        //monthly interval
        Field customMonthlyCardinality = new SelectField("custom.monthly.cardinality", TaskPlannerServerPlugin.MSG.getMsg("which.select"), whichList);
        // Default FIRST; validate turns this setting into a number through
        // TimeTriggerForCustomSettings.getCardinalityFromSetting together with the start date.
        customMonthlyCardinality.setValue(MonthlyDay.FIRST.name()); // monthly on "first day"
        customMonthlyCardinality.setUpdateValuesOnChange(true);
        customMonthlyCardinality.setConditions(Collections.singletonList(monthlySelection));
        fields.add(customMonthlyCardinality);

        //monthly days of week (e.g. first monday, first tuesday, every 9th day)
        List<LocalizedKey> monthlyTypes = new ArrayList<>();
        // Codes follow the inline note in validate: "8" means a day of the month, "9" a weekday of
        // the month, and "1" to "7" are DayOfWeek.getValue() results, MONDAY = 1 through SUNDAY =
        // 7.
        monthlyTypes.add(new LocalizedKey("8", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.custom.monthlyday.day"))); // monthly day (e.g. every 3rd day)
        monthlyTypes.add(new LocalizedKey("9", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.custom.monthlyday.weekDay"))); // nth monday/tuesday/sunday/...
        monthlyTypes.add(new LocalizedKey(DayOfWeek.MONDAY.getValue() + "", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.weekday." + DayOfWeek.MONDAY.name())));
        monthlyTypes.add(new LocalizedKey(DayOfWeek.TUESDAY.getValue() + "", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.weekday." + DayOfWeek.TUESDAY.name())));
        monthlyTypes.add(new LocalizedKey(DayOfWeek.WEDNESDAY.getValue() + "", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.weekday." + DayOfWeek.WEDNESDAY.name())));
        monthlyTypes.add(new LocalizedKey(DayOfWeek.THURSDAY.getValue() + "", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.weekday." + DayOfWeek.THURSDAY.name())));
        monthlyTypes.add(new LocalizedKey(DayOfWeek.FRIDAY.getValue() + "", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.weekday." + DayOfWeek.FRIDAY.name())));
        monthlyTypes.add(new LocalizedKey(DayOfWeek.SATURDAY.getValue() + "", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.weekday." + DayOfWeek.SATURDAY.name())));
        monthlyTypes.add(new LocalizedKey(DayOfWeek.SUNDAY.getValue() + "", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.weekday." + DayOfWeek.SUNDAY.name())));

        // The field has an empty label and defaults to "8", the day-of-month mode.
        Field customMonthlyDayOfMonth = new SelectField("custom.monthly.day", "", monthlyTypes);
        customMonthlyDayOfMonth.setValue("8"); // select monthly day by default
        customMonthlyDayOfMonth.setUpdateValuesOnChange(true);
        customMonthlyDayOfMonth.setConditions(Collections.singletonList(monthlySelection));
        fields.add(customMonthlyDayOfMonth);

        // Only the four basic properties are copied, so the initial summary and next-run preview
        // describe the default NONE schedule; custom settings are not included.
        TriggerDefinition tmpDef = new TriggerDefinition(getExtensionName());
        tmpDef.setProperty(startDayField.getKey(), startDayField.getValue());
        tmpDef.setProperty(startTimeField.getKey(), startTimeField.getValue());
        tmpDef.setProperty(repeatSelectField.getKey(), repeatSelectField.getValue());
        tmpDef.setProperty(whichSelectField.getKey(), whichSelectField.getValue());
        // Any return value is ignored; the call is given the definition's own property map, on
        // which the summary and next-run computations below then work.
        TaskDescriptions.convertClientToServerTime(tmpDef.getProperties());


        // The key "label.summary" matches the key updateValues fills, so later edits replace this
        // label's text.
        Field summaryField = new LabelField("label.summary", TaskPlannerServerPlugin.MSG.getMsg("trigger.time.msg.label"), getSummaryText(tmpDef));
        fields.add(summaryField);

        // The key "label.nextexecutions" matches the second key updateValues fills.
        Field nextExecutionsLabel =
            new LabelField("label.nextexecutions", TaskPlannerServerPlugin.MSG.getMsg("trigger.cron.summary.nextExecutionsLabel"),
                CronTriggerFactory.getNextExecutionsSummaryText(getNextExecutionTimes(tmpDef)));
        fields.add(nextExecutionsLabel);
        return fields;
    }

    /**
     * Add a field that warns the user, if the default time zone of the server differs from the default time zone of the client, thus influencing our
     * point of view of the date/time chosen by the user.
     *
     * @param fields via side effects.
     */
    public static void addTimeZoneDifferenceHintIfRequired(List<Field> fields) {
        // Static and given the list to append to, so it needs no factory instance and adds at most
        // one field.
        TimeZone serverTZ = TimeZone.getDefault();
        TimeZone clientTZ = ClientTimezone.getTimeZone();
        // Objects.equals decides whether the zones differ; when they match, the list is left
        // unchanged.
        if (!Objects.equals(clientTZ, serverTZ)) {
            // Both zone names use the short display style in the client's thread locale; the
            // message receives the server name first and the client name second.
            String serverTimeZoneId = serverTZ.toZoneId().getDisplayName(TextStyle.SHORT, ClientLocale.getThreadLocale());
            String clientTimeZoneId = clientTZ.toZoneId().getDisplayName(TextStyle.SHORT, ClientLocale.getThreadLocale());
            String msg = TaskPlannerServerPlugin.MSG.getMsg("trigger.time.label.timezone", serverTimeZoneId, clientTimeZoneId);

            String id = "unusedZoneLabel";
            // The label has the fixed key "unusedZoneLabel" and an empty title; only its message
            // text is shown.
            Field tzLabel = new LabelField(id, "", msg);
            fields.add(tzLabel);
        }
    }


    @Override
    public Map<String, String> updateValues(TriggerDefinition triggerDefinition, GUID taskID) {
        // Both keys must match the LabelField keys created in createFields, and the values are
        // recomputed from the definition the user is editing.
        Map<String, String> values = new HashMap<>();
        values.put("label.summary", getSummaryText(triggerDefinition));
        values.put("label.nextexecutions", CronTriggerFactory.getNextExecutionsSummaryText(getNextExecutionTimes(triggerDefinition)));
        return values;
    }

    // Catches Throwable, so any failure inside describeSchedule, such as a missing or unparsable
    // property, yields the localized unknown message instead of propagating; createFields and
    // updateValues therefore never fail on the summary.
    private String getSummaryText(TriggerDefinition triggerDefinition) {
        String label;
        try {
            label = RepeatingTimeTrigger.describeSchedule(triggerDefinition);
        } catch (Throwable e) {
            label = TaskPlannerServerPlugin.MSG.getMsg("trigger.time.msg.unknown");
        }
        return label;
    }

    @Override
    public void validate(TriggerDefinition triggerDefinition, GUID taskID) throws ValidationException {
        // All properties are read up front even though the custom ones are examined only when the
        // repeat selection is CUSTOM.
        String startDay = triggerDefinition.getProperty(PROP_START_DAY);
        String startTime = triggerDefinition.getProperty(PROP_START_TIME);
        String repeat = triggerDefinition.getProperty(PROP_REPEAT_SELECT);
        String which = triggerDefinition.getProperty(PROP_WHICH_SELECT);

        String customInterval = triggerDefinition.getProperty("custom.interval");
        String customType = triggerDefinition.getProperty("custom.intervaltype");
        String customWeeklyDayOfWeek = triggerDefinition.getProperty("custom.weekly.dayofweek");
        String customMonthlyCardinality = triggerDefinition.getProperty("custom.monthly.cardinality");
        String customMonthlyDay = triggerDefinition.getProperty("custom.monthly.day");

        List<String> messages = new ArrayList<>();

        // start date doesn't need to be in the future

        if (startDay == null || startDay.trim().isEmpty()) {
            messages.add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.noStartDay"));
        } else {
            try {
                Long.parseLong(startDay);
            } catch (NumberFormatException e) {
                messages.add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.invalidStartDay", startDay));
            }
        }

        // start time must be given and must be a valid time
        if (startTime == null || startTime.trim().isEmpty()) {
            // Same rule as the start day: the time must be present and must parse as a long.
            messages.add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.noStartTime"));
        } else {
            try {
                Long.parseLong(startTime);
            } catch (NumberFormatException e) {
                messages.add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.invalidStartTime", startTime));
            }
        }

        // repeat-select


        // which-parameter is only valid for monthly repeats
        if (repeat == null || repeat.trim().isEmpty()) {
            messages.add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.noRepetition"));
        } else if (!isValidEnumValue(RepeatInterval.class, repeat)) {
            messages.add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.invalidRepetition", repeat));
        } else if (repeat.equals(RepeatInterval.MONTHLY.name())) {
            if (which == null || which.trim().isEmpty()) {
                messages.add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.noWhichDay"));
            } else if (!isValidEnumValue(MonthlyDay.class, which)) {
                messages.add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.invalidWhichDay", which));
            }
        } else if (repeat.equals(RepeatInterval.CUSTOM.name())) {
            // -1 marks an invalid type. It is reset to -1 before the thrown exception, because
            // parsing may already have stored an out-of-range number such as 7.
            // Integer.parseInt(null) also throws NumberFormatException, so a missing type is
            // reported the same way.
            int customTypeParsed = -1;
            try {
                customTypeParsed = Integer.parseInt(customType);
                if (!(customTypeParsed == TimeTriggerForCustomSettings.INTERVALTYPE_DAILY || customTypeParsed == TimeTriggerForCustomSettings.INTERVALTYPE_MONTHLY || customTypeParsed == TimeTriggerForCustomSettings.INTERVALTYPE_WEEKLY)) {
                    customTypeParsed = -1;
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException nfe) {
                messages.add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.custom.invalidType", customType));
            }

            // Dependent fields are checked only for a valid type, so a bad type yields one message
            // rather than several follow-on errors.
            if (customTypeParsed != -1) { //no error

                if (customTypeParsed == TimeTriggerForCustomSettings.INTERVALTYPE_WEEKLY) { // execute weekly
                    try {
                        // NullPointerException is caught too, because DayOfWeek.valueOf throws it
                        // for a null name, which happens when the weekly day is missing.
                        DayOfWeek.valueOf(customWeeklyDayOfWeek);
                    } catch (IllegalArgumentException | NullPointerException iae) {
                        messages.add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.custom.invalidDayOfWeek", customWeeklyDayOfWeek));
                    }
                }

                try { // general pattern checks
                    // Checked for every valid custom type; a missing interval reaches parseInt as
                    // null and is reported as invalid.
                    int intervalInt = Integer.parseInt(customInterval);
                    if (intervalInt <= 0) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException nfe) {
                    messages.add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.custom.invalidInterval", customInterval));
                }

                if (customTypeParsed == TimeTriggerForCustomSettings.INTERVALTYPE_MONTHLY) { // execute monthly
                    // If the cardinality cannot be resolved, the default of 1 stays, so the
                    // combination checks below still run and pass with it.
                    int cardinalityAsInt = 1; //weekday 1 is "first", unused for monthly day setting
                    try {
                        // Any IllegalArgumentException from these three steps is reported as an
                        // invalid monthly cardinality; getCardinalityFromSetting derives the
                        // number from the parsed start date and the chosen MonthlyDay.
                        MonthlyDay intValue = MonthlyDay.valueOf(customMonthlyCardinality);
                        ZonedDateTime startDate = RepeatingTimeTrigger.parseStartTime(triggerDefinition);
                        cardinalityAsInt = TimeTriggerForCustomSettings.getCardinalityFromSetting(startDate, intValue);
                    } catch (IllegalArgumentException iae) {
                        messages.add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.custom.invalidMonthlyCardinality", customMonthlyCardinality));
                    }
                    int monthlyDayParsed = 0;
                    try {
                        // Accepted range is 1 to 9; for example "10" and "0" both land in the
                        // catch below.
                        monthlyDayParsed = Integer.parseInt(customMonthlyDay);
                        if (monthlyDayParsed > 9 || monthlyDayParsed <= 0) { //1-7 day of week, 8 day of month, 9 weekday of month
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException ex) {
                        messages.add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.custom.invalidMonthlyDay", customMonthlyDay));
                    }

                    // Weekday-of-month mode allows a cardinality up to 23, any other mode except
                    // day-of-month allows up to 5, and day-of-month mode allows any cardinality.
                    if (monthlyDayParsed == TimeTriggerForCustomSettings.CUSTOM_MONTHLY_DAY_WEEKDAY) { //weekday case
                        if (cardinalityAsInt > 23) {
                            messages.add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.custom.invalidMonthlyDayCardinalityCombination"));
                        }
                    } else if (monthlyDayParsed != TimeTriggerForCustomSettings.CUSTOM_MONTHLY_DAY_DAY) { // parsable weekday
                        if (cardinalityAsInt > 5) {
                            messages.add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.custom.invalidMonthlyDayCardinalityCombination"));
                        }
                    }
                    //8 - day of month can be anything

                }

            }

        }

        /*
         * if everything matched up until now, perform a technical validation of the generated cron-expression
         */
        if (messages.isEmpty() && repeat != null && !repeat.equals(RepeatInterval.CUSTOM.name())) {
            String cronExpr = RepeatingTimeTrigger.buildCronExpression(triggerDefinition);
            // validateCronExpression returns null when the expression is accepted and otherwise
            // returns text that is placed into the message.
            String implValidation = CronTriggerFactory.validateCronExpression(cronExpr);
            if (implValidation != null) {
                // The application's default support address is looked up only on this failure path
                // and placed into the message together with the expression.
                String supportAddress = ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class).getDefaultSupportAddress();
                messages
                    .add(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.error.implementationBug", cronExpr, supportAddress, implValidation));
            }
        }

        // Every collected message is thrown together, so the user sees all problems at once.
        if (!messages.isEmpty()) {
            throw new ValidationException(messages);
        }
    }

    @Override
    public SummaryInfo getSummary(TriggerDefinition triggerDefinition) {
        // Only IllegalArgumentException is caught and logged at debug level; entries added before
        // the failure are kept, so a schedule line can appear without any next-run entries.
        List<SummaryEntry> summary = new ArrayList<>();

        try {
            summary.add(new SummaryEntry(TaskPlannerServerPlugin.MSG.getMsg("trigger.time.msg.label"),
                RepeatingTimeTrigger.describeSchedule(triggerDefinition)));
            summary.addAll(CronTriggerFactory.getNextExecutionsAsSummary(getNextExecutionTimes(triggerDefinition)));
        } catch (IllegalArgumentException ex) {
            TaskPlannerServerPlugin.LOGGER.debug(ex);
        }
        return new SummaryInfo(summary);

    }

    @Override
    public List<ZonedDateTime> getNextExecutionTimes(TriggerDefinition triggerDefinition) {
        try {
            // Same split as createInstanceFrom: custom schedules compute their own dates, and
            // every other interval goes through a cron expression.
            if (RepeatInterval.valueOf(triggerDefinition.getProperty(PROP_REPEAT_SELECT)) == RepeatInterval.CUSTOM) {
                return TimeTriggerForCustomSettings.getNextExecutionDates(triggerDefinition);
            }

            String cron = RepeatingTimeTrigger.buildCronExpression(triggerDefinition);
            // The filter is null for every interval except TWOWEEKS; it is passed with the
            // computed start time to the cron helper.
            Predicate<ZonedDateTime> skipUnevenWeeks = getTwoWeekFilter(triggerDefinition);
            return CronTriggerFactory.getNextExecutionsForCronExpression(cron, RepeatingTimeTrigger.computeStartTime(triggerDefinition), skipUnevenWeeks);

        } catch (IllegalArgumentException ex) { // when RepeatInterval.valueOf(...) barfs
            // The error is logged at debug level and the base class result is returned instead of
            // failing.
            TaskPlannerServerPlugin.LOGGER.debug(ex);
            return super.getNextExecutionTimes(triggerDefinition);
        }
    }

    // For TWOWEEKS, returns a predicate that keeps only dates RepeatingTimeTrigger.isEvenWeek
    // accepts relative to the start time, which is parsed once and captured. It returns null when
    // the repeat property is missing or names another interval.
    private Predicate<ZonedDateTime> getTwoWeekFilter(TriggerDefinition tmpDef) {
        Predicate<ZonedDateTime> skipUnevenWeeks = null;
        String repeat = tmpDef.getProperty(PROP_REPEAT_SELECT);
        if (repeat != null && RepeatInterval.valueOf(repeat) == RepeatInterval.TWOWEEKS) {
            ZonedDateTime start = RepeatingTimeTrigger.parseStartTime(tmpDef);
            skipUnevenWeeks = (zdt) -> RepeatingTimeTrigger.isEvenWeek(zdt, start);
        }
        return skipUnevenWeeks;
    }

    @SuppressWarnings("BoundedWildcard")
    private <E extends Enum<E>> boolean isValidEnumValue(Class<E> repeatIntervalClass, String customType) {
        try {
            Enum.valueOf(repeatIntervalClass, customType);
            return true;
        } catch (IllegalArgumentException iae) {
            return false;
        }
    }
}
