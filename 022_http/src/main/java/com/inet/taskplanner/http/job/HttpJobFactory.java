/*
 * Describes, validates and builds HTTP jobs under the extension name job.http. getInformation
 * offers the shared HTTP fields plus one condition field, job.http.status, with 200 as its initial
 * value. validateCondition and validate check a definition before createInstanceFrom turns it into
 * an HttpJob. getSummary combines the field summary with the parsed status condition.
 * validateCondition and getSummary both parse the status through ResponseCodeCondition, so they
 * accept the same syntax.
 */
package com.inet.taskplanner.http.job;

import static com.inet.taskplanner.http.TaskPlannerHttpServerPlugin.MSG;

import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.http.shared.HttpResultHandlerFields;
import com.inet.taskplanner.http.shared.ResponseCodeCondition;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HttpJobFactory extends JobFactory<HttpJob> {
	
	public HttpJobFactory() {
		super("job.http");
	}

	@Override
	public List<ResultFlavor> getResultFlavors(JobDefinition definition)
	{
        // Jobs of this kind declare file and text results.
        return Arrays.asList(ResultFlavor.FILE, ResultFlavor.TEXT);
	}

    @Override
    protected void validateCondition( @Nonnull JobDefinition definition ) throws ValidationException
    {
        // if this job has no condition, there is nothing to validate
        ConditionDefinition cond = definition.getCondition();
        if (cond == null) return;
        String allowedStatusCode = cond.getProperty("job.http.status");
        // An empty status value means no filter, so it is accepted without parsing.
        if (StringFunctions.isEmpty(allowedStatusCode)) return;

        ResponseCodeCondition responseCodeCondition = new ResponseCodeCondition(allowedStatusCode);
        // A non-empty value that yields no conditions is rejected, and the raw value is put into
        // the message so the user sees what failed to parse.
        if (!responseCodeCondition.hasConditions())
        {
            throw new ValidationException(List.of(MSG.getMsg("taskplanner.http.job.condition.exception", allowedStatusCode)));
        }
    }

    @Override
	public JobInfo getInformation(@Nullable GUID context) {
		URL url = getClass().getResource("/com/inet/taskplanner/http/taskplanner.http.png");
		List<String> placeholder = Arrays.asList("filename", "date", "time");
		// false selects the job variant of the shared fields, while the result action factory
		// passes true.
		List<Field> fields = HttpResultHandlerFields.createFields(false);
		List<Field> conditionFields = new ArrayList<>();
		TextField rcfield = new TextField("job.http.status", MSG.getMsg("taskplanner.http.job.status"));
		// 200 is only the field's initial value; validateCondition and getSummary read whatever
		// the stored definition holds.
		rcfield.setValue("200");
		conditionFields.add(rcfield);
		ConditionInfo conditionInfo = new ConditionInfo(conditionFields);
		return new JobInfo(getExtensionName(), MSG.getMsg("taskplanner.http.name"),
				MSG.getMsg("taskplanner.http.resulthandler.description"), url, "taskplanner.job.http",
				conditionInfo, fields, placeholder);
	}

    @Override
    protected void validate(@Nonnull JobDefinition definition, @Nullable GUID context) throws ValidationException
    {
        String url = ResultActionHelper.getNonEmptyProperty( definition.getProperties(), "url" );
        // retrieve the value and check if it looks like an URL
        String value = new ResultActionHelper().resolvePlaceholder("", url);
        // Only the emptiness of the resolved url is checked here; unlike the result action
        // factory, there is no URI parse or http prefix check.
        if (value.trim().isEmpty()) {
            throw new ValidationException(new String[]{MSG.getMsg("taskplanner.http.resulthandler.error.noURL")});
        }
    }

    @Override
    public JobSummaryInfo getSummary(@Nonnull JobDefinition definition ){
        List summaryFields = new ArrayList<>();
        ConditionDefinition cond = definition.getCondition();
        // Status entries are added only when there is a condition with a non-empty status, which
        // are the same cases that validateCondition parses.
        if (cond != null) {
            String allowedStatusCode = cond.getProperty("job.http.status");
            if (!StringFunctions.isEmpty(allowedStatusCode)) {
                summaryFields.addAll(new ResponseCodeCondition(allowedStatusCode).getSummary());
            }
        }

        // The first argument summarises the request fields and the second the status condition,
        // which is empty when none is set.
        return new JobSummaryInfo( HttpResultHandlerFields.createSummary(definition.getProperties()), summaryFields);
    }

    @Override
    protected HttpJob createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID context )
    {
        // The context is not used; the job is configured from the definition alone.
        return new HttpJob(definition);
    }

}
