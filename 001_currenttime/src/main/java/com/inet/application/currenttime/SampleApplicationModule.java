/*
 * Describes the current-time application as a RemoteGUI module: its name, description, colour and
 * icons, that it needs no permission, and the URL path that the handler in this package also uses,
 * so both are reached at one address.
 */
package com.inet.application.currenttime;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

public class SampleApplicationModule extends AngularModule
{
    /**
     * the path that identifies this application.
     */
    static final String PATH = "/sampleapp";

    @Override
    public String getName()
    {
        return "Sample App";
    }

    @Override
    public String getPath()
    {
        return PATH;
    }

    @Override
    public String getDescription()
    {
        return "Sample application for the functional demonstation";
    }

    @Deprecated
    @Override
    public String getIconUrl()
    {
        return null;
    }

    @Override
    public URL getBigIconUrl(int preferredSize)
    {
    	// Picks the smallest bundled icon at least as large as the request, up to 128. For
    	// example, a request of 40 fails the 32 check and gets icon_48.png, while 64 gets
    	// icon_128.png.
    	if (preferredSize <= 32)
    	{
    		return getClass().getResource("icon_32.png");
    	}

    	if (preferredSize <= 48)
    	{
    		return getClass().getResource("icon_48.png");
    	}

    	return getClass().getResource("icon_128.png");
    }

    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public Permission getRequiredPermission()
    {
        // no specific permission required
        return null;
    }

    @Override
    public String getColor() {
    	return "#0047b3";
     }

}
