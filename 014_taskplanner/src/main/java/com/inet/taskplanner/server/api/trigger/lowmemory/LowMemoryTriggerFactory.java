/*
 * Builds, describes, checks and summarizes low-memory triggers for the task planner. The settings
 * form offers a threshold in percent and an interval in seconds, and validate rejects values
 * outside the allowed ranges. createInstanceFrom turns a definition into a LowMemoryTrigger,
 * converting the percent to a fraction and falling back to defaults when a value cannot be parsed.
 * getSummary shows the stored threshold, and isAvailable limits the trigger to users holding the
 * configuration permission.
 */
package com.inet.taskplanner.server.api.trigger.lowmemory;

import com.inet.annotations.PublicApi;
import com.inet.cache.internal.MemoryObserver;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.NumberField;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for {@link LowMemoryTrigger}.
 */
@PublicApi
public class LowMemoryTriggerFactory extends TriggerFactory<LowMemoryTrigger> {

    /**
     * This extension name.
     */
    public static final String EXTENSION_NAME = "trigger.lowmemory";

    /**
     * Constructor.
     */
    public LowMemoryTriggerFactory() {
        super(EXTENSION_NAME);
    }

    @Override
    protected LowMemoryTrigger createInstanceFrom(@Nonnull TriggerDefinition definition, @Nullable GUID taskID) {
        double threshold;
        try {
            // Double.parseDouble throws NullPointerException for a missing property, hence both
            // catches; e.g. "85" becomes 0.85 to match the heap fraction the trigger compares
            // against.
            threshold = Double.parseDouble(definition.getProperty(LowMemoryTrigger.PROPERTY_THRESHOLD));
            threshold /= 100;
        } catch (NumberFormatException | NullPointerException e) {
            // Used as a fraction without dividing, in line with the multiplication by 100 in
            // getInformation and validate.
            threshold = MemoryObserver.LOW_MEMEORY_THRESHOLD;
        }

        long interval;
        try {
            // Long.parseLong reports a missing property as NumberFormatException, so this one
            // catch covers absent and malformed values alike and falls back to 1800 seconds (30
            // minutes).
            interval = Long.parseLong(definition.getProperty(LowMemoryTrigger.PROPERTY_INTERVAL));
        } catch (NumberFormatException e) {
            interval = 30 * 60;
        }
        return new LowMemoryTrigger(threshold, interval);
    }

    @Override
    public TriggerInfo getInformation(@Nullable GUID taskID) {
        String name = TaskPlannerServerPlugin.MSG.getMsg("trigger.lowmemory.name");
        String description = TaskPlannerServerPlugin.MSG.getMsg("trigger.lowmemory.description");

        // A name without a leading slash resolves relative to this class's package.
        URL icon = getClass().getResource("lowmemory_32.png");

        String group = "taskplanner.trigger.lowmemory";
        List parameters = new ArrayList<>();
        NumberField threshold = new NumberField(LowMemoryTrigger.PROPERTY_THRESHOLD,
                                                               TaskPlannerServerPlugin.MSG.getMsg("trigger.lowmemory.threshold"),
                                                               Collections.singletonList(new UnitConfigProperty.Unit(1.0, "%")));
        // Default in the form is the fallback fraction as a whole percent, rounded up exactly as
        // validate computes its minimum, so the default passes validation.
        threshold.setValue(String.valueOf((int)Math.ceil(MemoryObserver.LOW_MEMEORY_THRESHOLD * 100)));
        parameters.add(threshold);
        List<UnitConfigProperty.Unit> units = new ArrayList<>();
        // The interval is kept in seconds, which createInstanceFrom turns into milliseconds; these
        // unit factors scale it, e.g. 1800 × 1/60 gives 30 minutes and 1800 × 1/3600 gives 0.5
        // hours.
        units.add(new UnitConfigProperty.Unit(1.0/60/60, TaskPlannerServerPlugin.MSG.getMsg("hours")));
        units.add(new UnitConfigProperty.Unit(1.0/60, TaskPlannerServerPlugin.MSG.getMsg("minutes")));
        NumberField interval = new NumberField(LowMemoryTrigger.PROPERTY_INTERVAL,
                                               TaskPlannerServerPlugin.MSG.getMsg("trigger.lowmemory.interval"),
                                               units);
        interval.setValue(String.valueOf(30 * 60));
        parameters.add(interval);

        // Tasks can refer to the memsize entry that LowMemoryTrigger puts into its execution map.
        List<String> placeholder = Collections.singletonList(LowMemoryTrigger.MAP_ENTRY_MEMSIZE);

        return new TriggerInfo(EXTENSION_NAME, name, description, icon, group, parameters, placeholder);
    }

    @Override
    public void validate(@Nonnull TriggerDefinition definition, @Nullable GUID taskID) throws ValidationException {
        try {
            double threshold = Double.parseDouble(definition.getProperty(LowMemoryTrigger.PROPERTY_THRESHOLD));
            int minThreshold = (int)Math.ceil(MemoryObserver.LOW_MEMEORY_THRESHOLD * 100);
            // Accepts the range from minThreshold up to 99 inclusive; a fractional entry such as
            // 85.5 passes, since the check runs on the parsed double.
            if (threshold < minThreshold || threshold > 99) {
                throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("trigger.lowmemory.error.threshold", minThreshold));
            }
        } catch (NumberFormatException | NullPointerException e) {
            throw new ValidationException(StringFunctions.getUserFriendlyErrorMessage(e));
        }
        try {
            // Zero and negative intervals are rejected; a missing or malformed value fails in
            // parseLong and turns into a validation error below.
            long interval = Long.parseLong(definition.getProperty(LowMemoryTrigger.PROPERTY_INTERVAL));
            if (interval <= 0) {
                throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("trigger.lowmemory.error.interval"));
            }
        } catch (NumberFormatException e) {
            throw new ValidationException(StringFunctions.getUserFriendlyErrorMessage(e));
        }
    }

    @Override
    public SummaryInfo getSummary(@Nonnull TriggerDefinition definition) {
        List<SummaryEntry> entries = new ArrayList<>();
        // Shows the stored threshold text unparsed with a percent sign, e.g. "85%".
        entries.add(new SummaryEntry(TaskPlannerServerPlugin.MSG.getMsg("trigger.lowmemory.summary"), definition.getProperty(LowMemoryTrigger.PROPERTY_THRESHOLD)+"%"));
        return new SummaryInfo(entries);
    }

    @Override
    public boolean isAvailable() {
        // Offered only to users holding the configuration permission.
        return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    }


}
