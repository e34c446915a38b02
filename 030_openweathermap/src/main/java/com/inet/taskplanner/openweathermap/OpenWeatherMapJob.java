/*
 * Fetches the current weather for one location over HTTP and turns the JSON answer into task
 * results. The factory creates the job from a definition whose location, API key and units
 * properties run reads. run builds the request URL and fails on any status other than 200. It then
 * extracts location, description, temperature, humidity, pressure and wind speed into
 * placeholders, formats a localized text from them, and returns that text plus the raw answer as a
 * JSON file. Progress reports 0 at the start, 50 after the download and 100 at the end.
 */
package com.inet.taskplanner.openweathermap;

import static com.inet.taskplanner.openweathermap.TaskPlannerOpenWeatherMapServerPlugin.MSG;

import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.ByteArrayFileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.StringTextResult;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A job that asks the OpenWeatherMap current weather service for a location. The weather is handed on as text, the
 * answer as JSON file and the values as placeholders.
 */
public class OpenWeatherMapJob extends Job {

    /**
     * The system property with the base address of the service, e.g. https://api.openweathermap.org. The default is
     * the stand-in service of this machine.
     */
    public static final String BASE_URL = "taskplanner.openweathermap.url";

    /**
     * Definition properties, read only when run builds the request.
     */
    private Map<String, String> properties;

    /**
     * @param definition the definition with location, API key and units
     */
    public OpenWeatherMapJob( JobDefinition definition ) {
        super( definition.getCondition() );
        this.properties = definition.getProperties();
    }

    @Override
    protected JobResultContainer run() throws TaskExecutionException {
        setProgress( 0 );
        // An empty units property falls back to standard; the value also selects the unit labels
        // used in the text.
        String units = ResultActionHelper.getNonEmptyProperty( properties, OpenWeatherMapJobFactory.UNITS, "standard" );
        String body;
        int code;
        try {
            // The base address comes from the system property, else port 9090 on this machine.
            // Location and key are trimmed and URL encoded, so Berlin,DE becomes q=Berlin%2CDE.
            String url = System.getProperty( BASE_URL, "http://127.0.0.1:9090" ) + "/data/2.5/weather?q=" + encode( OpenWeatherMapJobFactory.LOCATION )
                + "&appid=" + encode( OpenWeatherMapJobFactory.APIKEY ) + "&units=" + URLEncoder.encode( units, StandardCharsets.UTF_8 );
            HttpURLConnection con = (HttpURLConnection)new URL( url ).openConnection();
            code = con.getResponseCode();
            // Below 400 the body is in the input stream; from 400 on it is in the error stream,
            // which can be null and then gives an empty body.
            try( InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream() ) {
                body = in == null ? "" : IOFunctions.readString( in, StandardCharsets.UTF_8 );
            }
        } catch( IOException e ) {
            throw new TaskExecutionException( e );
        }
        // Any status but 200, even another 2xx such as 204, stops the job with a message holding
        // the code and the body.
        if( code != HttpURLConnection.HTTP_OK ) {
            throw new TaskExecutionException( -1, MSG.getMsg( "taskplanner.openweathermap.error.response", String.valueOf( code ), body ), null );
        }
        setProgress( 50 );

        // A missing wind object or an absent or empty weather list leaves their placeholders
        // empty.
        Map<String, Object> answer = new Json().fromJson( body, HashMap.class );
        Map<String, Object> main = (Map<String, Object>)answer.get( "main" );
        Map<String, Object> wind = (Map<String, Object>)answer.get( "wind" );
        List<Map<String, Object>> weather = (List<Map<String, Object>>)answer.get( "weather" );
        String location = String.valueOf( answer.get( "name" ) );
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put( "location", location );
        // Only the description of the first weather entry is used.
        placeholders.put( "weather", weather == null || weather.isEmpty() ? "" : String.valueOf( weather.get( 0 ).get( "description" ) ) );
        placeholders.put( "temperature", number( main.get( "temp" ) ) );
        placeholders.put( "humidity", number( main.get( "humidity" ) ) );
        placeholders.put( "pressure", number( main.get( "pressure" ) ) );
        placeholders.put( "windspeed", number( wind == null ? null : wind.get( "speed" ) ) );

        // Unit labels come from keys ending in the units value, e.g.
        // taskplanner.openweathermap.temperature.metric.
        String text = MSG.getMsg( "taskplanner.openweathermap.text", location, placeholders.get( "weather" ), placeholders.get( "temperature" ),
                                  MSG.getMsg( "taskplanner.openweathermap.temperature." + units ), placeholders.get( "humidity" ),
                                  placeholders.get( "pressure" ), placeholders.get( "windspeed" ), MSG.getMsg( "taskplanner.openweathermap.speed." + units ) );
        // The JSON file is named after the normalized location name returned in the answer, not
        // after the configured location.
        List<Result> results = Arrays.asList( new StringTextResult( text, "text/plain" ),
                                              new ByteArrayFileResult( ResultActionHelper.normalize( location ) + ".json", body.getBytes( StandardCharsets.UTF_8 ) ) );
        setProgress( 100 );
        // Placeholders go into the container so that later actions can use them; their names match
        // the list the factory announces.
        return new ResultContainer( results, placeholders );
    }

    /**
     * @param property the property with the value
     * @return the URL encoded value of the property
     */
    private String encode( String property ) {
        // Trims before encoding, so surrounding spaces never reach the query.
        return URLEncoder.encode( ResultActionHelper.getNonEmptyProperty( properties, property ).trim(), StandardCharsets.UTF_8 );
    }

    /**
     * @param value a number of the answer
     * @return the number without trailing zeros, or empty if missing
     */
    private static String number( Object value ) {
        // Goes through the number's string form into BigDecimal, so 20.50 gives 20.5 and 1013.0
        // gives 1013. toPlainString keeps 1000 as 1000 instead of 1E+3. Values that are not
        // numbers, null included, give an empty string.
        return value instanceof Number ? new BigDecimal( value.toString() ).stripTrailingZeros().toPlainString() : "";
    }

    @Override
    protected boolean evaluateCondition( ConditionDefinition condition ) {
        // the job offers no condition
        return true;
    }
}
