/*
 * Describes, validates, summarizes and creates the Discord result action under the extension name
 * "result.discord". The framework hooks getInformation, validate, getSummary and
 * createInstanceFrom delegate to createActionInfo, checkUrl, createSummary and createAction. The
 * form fields url, trustall, username and content are the property keys that DiscordResultAction
 * reads at run time.
 */
package com.inet.taskplanner.discord.action;

import com.inet.id.GUID;
import com.inet.taskplanner.discord.TaskPlannerDiscordPlugin;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Discord Result Action Factory - responsible for creating discord actions
 * 
 */
public class DiscordResultActionFactory extends ResultActionFactory<DiscordResultAction> {
    /**
     * Creates a new instance of the Discord result action
     */
    public DiscordResultActionFactory() {
        // This name is returned by getExtensionName and passed into the ResultActionInfo built
        // below.
        super("result.discord");
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition ) {
        // NONE lets the action run with no file results, sending only the message, while FILE
        // results are attached as files.
        return Arrays.asList( ResultFlavor.NONE, ResultFlavor.FILE );
    }

    public ResultActionInfo createActionInfo( @Nullable GUID authToken ) {
        URL resource = getClass().getResource("/com/inet/taskplanner/discord/taskplanner.discord.png");

        // These are the three keys that DiscordResultAction.handle fills before it resolves the
        // texts.
        List<String> placeholders = Arrays.asList( "filename", "date", "time");

        List<Field> form = new ArrayList<>();
        TextField url = new TextField( "url", TaskPlannerDiscordPlugin.MSG.getMsg("taskplanner.discord.resulthandler.url") );
        url.setPlaceholder( "https://discordapp.com/api/webhooks/...");
        BooleanField trustall = new BooleanField( "trustall", TaskPlannerDiscordPlugin.MSG.getMsg("taskplanner.discord.resulthandler.trustall") );
        // The trust option is shown only while the URL field starts with "https".
        trustall.setConditions( new ArrayList<FieldCondition>(){{
            add( FieldCondition.visible( url, FieldCondition.OP.startswith, "https" ) );
        }} );
        TextField username = new TextField("username", TaskPlannerDiscordPlugin.MSG.getMsg( "taskplanner.discord.resulthandler.username"));
        username.setPlaceholder( TaskPlannerDiscordPlugin.MSG.getMsg("taskplanner.discord.resulthandler.username.placeholder") );
        TextField content = new TextField("content", TaskPlannerDiscordPlugin.MSG.getMsg( "taskplanner.discord.resulthandler.content"));
        content.setPlaceholder( TaskPlannerDiscordPlugin.MSG.getMsg("taskplanner.discord.resulthandler.content.placeholder") );

        form.add(url);
        form.add( trustall );
        form.add(username);
        form.add(content);

        return new ResultActionInfo(getExtensionName(),
                                    TaskPlannerDiscordPlugin.MSG.getMsg( "taskplanner.discord.name" ),
                                    TaskPlannerDiscordPlugin.MSG.getMsg( "taskplanner.discord.resulthandler.description" ),
                                    resource,
                                    "taskplanner.action.discord",
                                    form,
                                    placeholders);
    }

    /**
     * The checks run in order: placeholders are resolved, then the address must be non-blank,
     * parse as an absolute URL, and start with "http".
     */
    protected void checkUrl( ResultActionDefinition definition, @Nullable GUID authToken ) throws ValidationException {
        Map<String, String> properties = definition.getProperties();
        String address = ResultActionHelper.getNonEmptyProperty( properties, "url");

        ResultActionHelper helper = new ResultActionHelper();

        // The file name is passed as empty because no job results exist at validation time.
        address =helper.resolvePlaceholder( "", address); // the filename is not important...
        if(address.trim().isEmpty()){
            throw new ValidationException( TaskPlannerDiscordPlugin.MSG.getMsg( "taskplanner.discord.resulthandler.error.noURL" ) );
        }

        try {
            // Going through URI and then toURL rejects relative addresses; for example "webhook"
            // is a valid URI, but toURL throws for it.
            new URI(address).toURL();
        }catch(Exception e){
            throw new ValidationException(TaskPlannerDiscordPlugin.MSG.getMsg( "taskplanner.discord.resulthandler.error.notAnURI" ), e.getLocalizedMessage());
        }

        if(!address.startsWith("http")){
            throw new ValidationException(TaskPlannerDiscordPlugin.MSG.getMsg( "taskplanner.discord.resulthandler.error.noHttpPrefix" ));
        }
    }

    /**
     * Each call returns a new action bound to the given definition.
     */
    protected DiscordResultAction createAction( ResultActionDefinition definition, @Nullable GUID authToken ) {
        return new DiscordResultAction( definition );
    }

    public SummaryInfo createSummary( ResultActionDefinition definition ) {
        List<SummaryEntry> entries = new ArrayList<>();

        Map<String, String> properties = definition.getProperties();
        String url = ResultActionHelper.getNonEmptyProperty( properties, "url");
        String trustall = ResultActionHelper.getNonEmptyProperty( properties, "trustall" , "false");

        entries.add( new SummaryEntry( TaskPlannerDiscordPlugin.MSG.getMsg( "taskplanner.discord.resulthandler.url" ), url ));
        if(url.toLowerCase().startsWith("https")){
            entries.add( new SummaryEntry( TaskPlannerDiscordPlugin.MSG.getMsg( "taskplanner.discord.resulthandler.trustall" ), TaskPlannerDiscordPlugin.MSG.getMsg( "taskplanner.discord.resulthandler.trustall." + (Boolean.parseBoolean( trustall ) ? "true" : "false" ) ) ) );
        }

        // Username and content appear as stored, with placeholders not yet resolved.
        entries.add( new SummaryEntry( TaskPlannerDiscordPlugin.MSG.getMsg( "taskplanner.discord.resulthandler.username" ), ResultActionHelper.getNonEmptyProperty( properties, "username" ) ) );
        entries.add( new SummaryEntry( TaskPlannerDiscordPlugin.MSG.getMsg( "taskplanner.discord.resulthandler.content" ), ResultActionHelper.getNonEmptyProperty( properties, "content" ) ) );

        return new SummaryInfo(entries);
    }

    @Override
    public SummaryInfo getSummary( ResultActionDefinition definition ) {
        // The summary is rebuilt from the current properties on every call.
        return createSummary( definition );
    }

    @Override
    protected DiscordResultAction createInstanceFrom( ResultActionDefinition definition, GUID authToken ) {
        // Creates the action the Task Planner runs for a job.
        return createAction( definition, authToken );
    }

    @Override
    protected void validate( ResultActionDefinition definition, @Nullable GUID authToken ) throws ValidationException {
        // Validation consists only of the URL checks.
        checkUrl( definition, authToken );
    }

    @Override
    public ResultActionInfo getInformation( @Nullable GUID authToken ) {
        // The form is built anew on each request.
        return createActionInfo( authToken );
    }
}
