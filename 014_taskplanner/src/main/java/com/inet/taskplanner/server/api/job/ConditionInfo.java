package com.inet.taskplanner.server.api.job;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.field.Field;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Describes the fields of the condition of a Job.
 */
@PublicApi
public final class ConditionInfo {

    private final List<Field> fields;

    /**
     * Constructs a ConditionInfo
     *
     * @param fields the fields of the condition
     */
    public ConditionInfo( @Nonnull List<Field> fields ) {
        this.fields = fields;
    }

    /**
     * Get the fields of the condition
     *
     * @return the fields
     */
    @Nonnull
    public List<Field> getFields() {
        return fields;
    }
}
