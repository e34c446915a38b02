/*
 * Describes the weather job to the task planner under the extension name job.openweathermap and
 * creates its instances. getInformation builds the form with location, API key and units fields
 * and lists the placeholder names the job fills. validate requires a non-blank location and key
 * before createInstanceFrom hands the definition to the job. The summary shows location and units,
 * and the result flavors FILE and TEXT match the JSON file and text the job returns.
 */
package com.inet.taskplanner.openweathermap;

import static com.inet.taskplanner.openweathermap.TaskPlannerOpenWeatherMapServerPlugin.MSG;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The factory of the job that reads the current weather of a location from OpenWeatherMap.
 */
public class OpenWeatherMapJobFactory extends JobFactory<OpenWeatherMapJob> {

    /** The property of the location, a city name optionally followed by a comma and the country code */
    public static final String LOCATION = "location";

    /** The property of the API key */
    public static final String APIKEY   = "apikey";

    /** The property of the units: standard, metric or imperial */
    public static final String UNITS    = "units";

    /**
     * Create a new instance.
     */
    public OpenWeatherMapJobFactory() {
        super( "job.openweathermap" );
    }

    @Override
    public List<ResultFlavor> getResultFlavors( JobDefinition definition ) {
        // Same for every definition, since a successful run always returns one text and one file.
        return Arrays.asList( ResultFlavor.FILE, ResultFlavor.TEXT );
    }

    @Override
    protected void validateCondition( @Nonnull JobDefinition definition ) throws ValidationException {
        // the job offers no condition
    }

    @Override
    public JobInfo getInformation( @Nullable GUID taskID ) {
        TextField location = new TextField( LOCATION, MSG.getMsg( "taskplanner.openweathermap.location" ) );
        location.setPlaceholder( "Berlin,DE" );
        ArrayList<LocalizedKey> unitOptions = new ArrayList<>();
        // Option keys are the exact values the job puts into the request and uses to pick its unit
        // labels.
        for( String unit : new String[] { "standard", "metric", "imperial" } ) {
            unitOptions.add( new LocalizedKey( unit, MSG.getMsg( "taskplanner.openweathermap.units." + unit ) ) );
        }
        SelectField units = new SelectField( UNITS, MSG.getMsg( "taskplanner.openweathermap.units" ), unitOptions );
        // The form preselects metric, while the job itself falls back to standard when the
        // property is empty.
        units.setValue( "metric" );
        List<Field> fields = Arrays.asList( location, new TextField( APIKEY, MSG.getMsg( "taskplanner.openweathermap.apikey" ) ), units );
        return new JobInfo( getExtensionName(), MSG.getMsg( "taskplanner.openweathermap.name" ), MSG.getMsg( "taskplanner.openweathermap.description" ),
                            getClass().getResource( "/com/inet/taskplanner/openweathermap/taskplanner_openweather_48.png" ), "taskplanner.job.openweathermap",
                            fields, Arrays.asList( "location", "weather", "temperature", "humidity", "pressure", "windspeed" ) );
    }

    @Override
    protected void validate( @Nonnull JobDefinition definition, @Nullable GUID taskID ) throws ValidationException {
        // Blank values count as missing. The message key is built from the property name, giving
        // error.nolocation or error.noapikey.
        for( String key : new String[] { LOCATION, APIKEY } ) {
            String value = definition.getProperty( key );
            if( value == null || value.trim().isEmpty() ) {
                throw new ValidationException( MSG.getMsg( "taskplanner.openweathermap.error.no" + key ) );
            }
        }
    }

    @Override
    public JobSummaryInfo getSummary( @Nonnull JobDefinition definition ) {
        // The API key is left out of the summary; only location and units are shown.
        List<SummaryEntry> entries = Arrays.asList( new SummaryEntry( MSG.getMsg( "taskplanner.openweathermap.location" ), definition.getProperty( LOCATION ) ),
                                                    new SummaryEntry( MSG.getMsg( "taskplanner.openweathermap.units" ), definition.getProperty( UNITS ) ) );
        return new JobSummaryInfo( entries, null );
    }

    @Override
    protected OpenWeatherMapJob createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID taskID ) {
        return new OpenWeatherMapJob( definition );
    }
}
