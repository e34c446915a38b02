package com.inet.application.currenttime;

import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * A very simple cooperative server application handler that does nothing 
 * more than to show the current time.
 */
public class SampleApplicationHandler extends AngularApplicationServlet
{

    public SampleApplicationHandler()
    {
        // The module and this handler share one URL.
        super(SampleApplicationModule.PATH);
    }

    @Override
    public void handleGet(HttpServletRequest req, HttpServletResponse resp, String pathInfo,
                          HashMap<String, String> templateReplacmentMap) throws IOException
    {
	
        // A null, blank or "/" path serves the application page; any other path is looked up as a
        // resource relative to this class's package.
        if( pathInfo != null && !pathInfo.trim().isEmpty() && !pathInfo.trim().equals( "/" ) )
        {
            String resource = pathInfo.replaceFirst( "^/+", "" );
            if( resource.matches( "(.*/)?\\.\\.(/.*)?" ) )
            {
                resp.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
        	AngularContentService.serveStaticContent(req, resp, getClass().getResource(resource), getPath(), true);
        } 
        else
        {
            ModuleMetaData metaData = new ModuleMetaData(getPath(), getClass().getResource("sampleapplication.html"));
            // Must match the combined file name registered in SampleApplicationServerPlugin.
            metaData.addJsPath(SampleApplicationServerPlugin.APPLICATION_SPECIFIC_JS);
            AngularContentService.serveTemplate( req, resp, null, metaData);
        }
    }
}
