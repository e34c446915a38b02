package com.inet.taskplanner.server.api.job;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;

import java.util.List;

/**
 * This Class contains all the information to be shown in the summary table in the UI. That includes basic information
 * (see {@link SummaryInfo}) as well as additional information about the condition linked to this job.
 */
@PublicApi
public class JobSummaryInfo extends SummaryInfo {

    /**
     * Null when the job has no condition, and also after the private constructor until the field
     * is set.
     */
    private List<SummaryEntry> conditionEntries;

    @SuppressWarnings("unused") // for json serializer
    private JobSummaryInfo() {
        // No entries are set here; this constructor is only for the JSON serializer.
        super( null );
    }

    /**
     * Generates a new JobSummaryInfo containing the information about the {@link Job} and its linked
     * {@link JobDefinition} as well as the information about the linked {@link ConditionDefinition} (if
     * there is one).
     * 
     * @param entries the information about the {@link Job} and its linked {@link JobDefinition}
     * @param conditionEntries the information about the {@link ConditionDefinition} for this job if any
     */
    public JobSummaryInfo( List<SummaryEntry> entries, List<SummaryEntry> conditionEntries ) {
        super( entries );
        this.setConditionEntries( conditionEntries );
    }

    /**
     * Get the entries to show regarding the {@link ConditionDefinition} of this job
     * 
     * @return the condition summary entries
     */
    public List<SummaryEntry> getConditionEntries() {
        // May be null if the job has no condition. Callers must check before use.
        return conditionEntries;
    }

    /**
     * Set the entries to show regarding the {@link ConditionDefinition} of this job
     * 
     * @param conditionEntries the condition summary entries (maybe <code>null</code> if there is none
     *            condition)
     */
    public void setConditionEntries( List<SummaryEntry> conditionEntries ) {
        this.conditionEntries = conditionEntries;
    }

}
