/*
 * Describes and builds the HTTP result action under the extension name result.http. getInformation
 * supplies the icon, texts, fields and placeholder names for the UI, and validate checks the
 * configured url before createInstanceFrom wraps the definition in an HttpResultAction. getSummary
 * hands the properties to the shared field helper. The supported flavors allow the action both
 * with no job output and with file output.
 */
package com.inet.taskplanner.http.action;

import static com.inet.taskplanner.http.TaskPlannerHttpServerPlugin.MSG;

import com.inet.id.GUID;
import com.inet.taskplanner.http.shared.HttpResultHandlerFields;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for http result handlers.
 */
public class HttpResultActionFactory extends ResultActionFactory<HttpResultAction> {

    public HttpResultActionFactory() {
        super( "result.http" );
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
    {
        // NONE allows the action when jobs deliver no result, and FILE allows it when they deliver
        // files.
        return Arrays.asList( ResultFlavor.NONE, ResultFlavor.FILE );
    }

    @Override
    public ResultActionInfo getInformation( @Nullable GUID guid )
    {
        URL url = getClass().getResource( "/com/inet/taskplanner/http/taskplanner.http.png" );
        // These placeholder names are offered when editing the fields; the job factory lists the
        // same three.
        List<String> placeholders = Arrays.asList( "filename", "date", "time" );
        // true selects the result-action variant of the shared field set, while the job factory
        // passes false.
        List<Field> fields = HttpResultHandlerFields.createFields( true );
        return new ResultActionInfo( getExtensionName(), MSG.getMsg( "taskplanner.http.name" ),
                                     MSG.getMsg( "taskplanner.http.resulthandler.description" ), url,
                                     "taskplanner.action.http", fields, placeholders );
    }

    @Override
    protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID context )
                    throws ValidationException
    {
      String url = ResultActionHelper.getNonEmptyProperty(definition.getProperties(), "url");

      // retrieve the value and check if it looks like an URL
      String value = new ResultActionHelper().resolvePlaceholder("", url);
      // The check runs on the resolved value, so a url made only of whitespace is rejected with
      // the noURL message.
      if (value.trim().isEmpty())
      {
          throw new ValidationException( new String[] { MSG.getMsg( "taskplanner.http.resulthandler.error.noURL" ) } );
      }
      // if the action contains placeholders we cannot validate it
      if (!hasPlaceholderSet(value, context))
      {
          try
          {
            // Going through URI and then toURL rejects malformed syntax, relative references and
            // schemes with no URL handler. The exception's localized message is added to the error
            // as a second entry.
            new URI(value).toURL();
          }
          catch (Exception e)
          {
            throw new ValidationException( new String[] {
                MSG.getMsg( "taskplanner.http.resulthandler.error.notAnURI" ),
                e.getLocalizedMessage()
            } );
          }
          if (!value.startsWith("http"))
          {
            throw new ValidationException( new String[] { MSG.getMsg( "taskplanner.http.resulthandler.error.noHttpPrefix") } );
          }
      }
    }

    @Override
    protected HttpResultAction createInstanceFrom( @Nonnull ResultActionDefinition definition, @Nullable GUID context )
    {
        // The context is not used; the action is configured from the definition's properties
        // alone.
        return new HttpResultAction( definition );
    }

    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition )
    {
        return new SummaryInfo( HttpResultHandlerFields.createSummary( definition.getProperties() ) );
    }

}
