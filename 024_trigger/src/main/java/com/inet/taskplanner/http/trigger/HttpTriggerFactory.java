/*
 * Describes, builds and summarises HTTP webhook triggers for the task planner. getInformation
 * offers three fields: a link to the webhook URL, the webhook GUID and an authentication flag that
 * defaults to true. updateValues writes the GUID and its URL into the definition's properties.
 * getSummary and createTrigger later read those same properties back. createInstanceFrom passes to
 * createTrigger, which builds a WebhookTrigger for one GUID.
 */
package com.inet.taskplanner.http.trigger;

import com.inet.id.GUID;
import com.inet.taskplanner.http.TaskPlannerHttpServerPlugin;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.LinkField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;

import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory to create {@link WebhookTrigger} instances.
 * 
 */
public class HttpTriggerFactory extends TriggerFactory<WebhookTrigger>
{

    /**
     * Creates the factory for HTTP triggers.
     */
    @SuppressWarnings("deprecation")
    public HttpTriggerFactory()
    {
        super( "trigger.http" );
    }

    @Override
    public void validate( @Nonnull TriggerDefinition definition, GUID guid ) throws ValidationException
    {
        //nothing to validate in this time
    }

    @SuppressWarnings("deprecation")
    @Override
    public TriggerInfo getInformation( @Nullable GUID guid )
    {
        String name = TaskPlannerHttpServerPlugin.MSG.getMsg( "taskplanner.http.name" );
        String description = TaskPlannerHttpServerPlugin.MSG.getMsg( "taskplanner.http.trigger.description" );
        URL imageUrl = getClass().getResource( "/com/inet/taskplanner/http/taskplanner.http.png" );
        String key = "taskplanner.trigger.http";
        BooleanField authField =
            new BooleanField( "trigger.http.auth",
                              TaskPlannerHttpServerPlugin.MSG.getMsg( "taskplanner.http.trigger.auth.description" ) );
        TextField guidField =
            new TextField( "trigger.http.webhook",
                           TaskPlannerHttpServerPlugin.MSG.getMsg( "taskplanner.http.trigger.webhook.description" ) );

        // The authentication flag is pre-set, so a new trigger requires login unless the user
        // clears it.
        authField.setValue( "true" );
        // Without a GUID the webhook field keeps no value, and the URL below is built from that
        // unset value.
        if( guid != null )
        {
            guidField.setValue( guid.toString() );
        }

        String urlDesc = TaskPlannerHttpServerPlugin.MSG.getMsg( "taskplanner.http.resulthandler.url" );
        // buildUrl gives a relative path such as "../api/taskplanner/trigger/http/<guid>". Cutting
        // off the first two characters leaves "/api/taskplanner/trigger/http/<guid>" as the link's
        // display text.
        String url = HttpTriggerServlet.buildUrl( guidField.getValue() );
        LinkField urlField = new LinkField( "trigger.http.url", urlDesc, url, url.substring( 2 ) );

        // The GUID field's visibility is tied to the value of the URL field through a fixed
        // comparison string.
        guidField.setConditions( Arrays.asList( new FieldCondition[] { FieldCondition.visible( urlField, FieldCondition.OP.equals, "_reply hazy_" ) } ) );

        // The field order here sets the order the fields are handed to TriggerInfo: link first,
        // then GUID, then authentication.
        return new TriggerInfo( getExtensionName(), name, description, imageUrl, key, Arrays.asList( new Field[] { urlField, guidField, authField } ) );
    }

    protected WebhookTrigger createTrigger( @Nonnull TriggerDefinition definition, @Nullable GUID guid )
    {
        if( guid == null )
        {
            // When no GUID is passed, the one stored under the webhook property by updateValues is
            // used instead. If that still gives null, no trigger is created.
            guid = GUID.valueOf( definition.getProperty( "trigger.http.webhook" ) );
        }
        if( guid == null )
        {
            return null;
        }
        return new WebhookTrigger( definition, guid );
    }

    @Override
    public Map<String, String> updateValues( @Nonnull TriggerDefinition definition, GUID guid )
    {
        if( guid != null )
        {
            // Both properties are written before the superclass runs, so the values it sees
            // already carry this GUID and its matching URL.
            definition.setProperty( "trigger.http.webhook", guid.toString() );
            definition.setProperty( "trigger.http.url", HttpTriggerServlet.buildUrl( guid.toString() ) );
        }
        return super.updateValues( definition, guid );
    }

    @Override
    public SummaryInfo getSummary( @Nonnull TriggerDefinition definition )
    {
        String description = TaskPlannerHttpServerPlugin.MSG.getMsg( "taskplanner.http.resulthandler.url" );
        // The same two-character cut as in getInformation turns "../api/..." into "/api/...".
        String value = HttpTriggerServlet.buildUrl( definition.getProperty( "trigger.http.webhook" ) ).substring( 2 );
        SummaryEntry entryUrl = new SummaryEntry( description, value );

        // parseBoolean gives false for a missing property or any text other than "true" in any
        // case, so such a definition shows as "notrequired".
        boolean auth = Boolean.parseBoolean( definition.getProperty( "trigger.http.auth" ) );
        String authValue = TaskPlannerHttpServerPlugin.MSG.getMsg( "taskplanner.http.trigger.auth." + ( auth ? "required" : "notrequired" ) );
        SummaryEntry entryAuth = new SummaryEntry( TaskPlannerHttpServerPlugin.MSG.getMsg( "taskplanner.http.trigger.auth.description" ), authValue );

        return new SummaryInfo( Arrays.asList( new SummaryEntry[] { entryUrl, entryAuth } ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object createInstanceFrom( @Nonnull AbstractDefinition definition, @Nullable GUID guid )
    {
        // The cast assumes this factory is only given trigger definitions.
        return createTrigger( (TriggerDefinition)definition, guid );
    }
}
