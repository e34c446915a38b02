/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.internal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.AngularModule;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.AngularContentService;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The start page of the remote GUI at "/": a tile for each registered module (name, description, colour, icon) that
 * leads to its path; a module whose licence feature is not licensed is listed as such, without a link. Below "/" it
 * also serves the module icons (/icon?module=&lt;path&gt;&amp;size=&lt;px&gt;), the web jars
 * (/webjars/&lt;name&gt;/&lt;file&gt;) and the combined files of the remote GUI by name (also below /weblib/).
 */
class StartPage extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final transient ServerPluginManager registry;

    StartPage( ServerPluginManager registry ) {
        this.registry = registry;
    }

    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        String path = req.getRequestURI().substring( req.getContextPath().length() );
        if( path.isEmpty() || path.equals( "/" ) ) {
            writePage( req, resp );
        } else if( path.equals( "/icon" ) ) {
            AngularModule module = HttpHost.findModule( registry, String.valueOf( req.getParameter( "module" ) ) );
            String size = req.getParameter( "size" );
            HttpHost.serveResource( resp, module == null ? null : module.getBigIconUrl( size != null && size.matches( "\\d{1,4}" ) ? Integer.parseInt( size ) : 48 ) );
        } else if( path.startsWith( "/webjars/" ) && path.indexOf( '/', 9 ) > 0 && !path.contains( ".." ) ) {
            int idx = path.indexOf( '/', 9 );
            HttpHost.serveResource( resp, HttpHost.webjar( path.substring( 9, idx ), path.substring( idx + 1 ) ) );
        } else if( !AngularContentService.serveCombined( resp, path.substring( path.startsWith( "/weblib/" ) ? 8 : 1 ) ) ) {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
        }
    }

    /**
     * Writes the start page.
     */
    private void writePage( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        String ctx = req.getContextPath();
        StringBuilder page = new StringBuilder();
        page.append( "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"utf-8\">\n<title>Start page</title>\n" );
        page.append( "<link rel=\"stylesheet\" href=\"" ).append( ctx ).append( "/defaulttheme.css\">\n" );
        page.append( "<script src=\"" ).append( ctx ).append( "/remotegui.lib.js\"></script>\n" );
        page.append( "<style>.module{display:inline-block;width:14em;margin:.5em;padding:.8em;color:#fff;vertical-align:top;text-decoration:none}"
                     + ".module img{float:left;margin-right:.5em}.module h2{margin:0 0 .3em;font-size:1.2em}.not-licensed{opacity:.5}</style>\n" );
        page.append( "</head>\n<body>\n<header class=\"remotegui-frame\"><span>Start page</span></header>\n<main class=\"remotegui-content\">\n" );
        for( IModule m : registry.get( IModule.class ) ) {
            if( !(m instanceof AngularModule) || ((AngularModule)m).isInternal() ) {
                continue;
            }
            AngularModule module = (AngularModule)m;
            boolean licensed = HttpHost.isLicensed( module.getFeatureLicenseKey() );
            String color = module.getColor() != null ? module.getColor() : "#555";
            page.append( licensed ? "<a class=\"module\" href=\"" + ctx + StringFunctions.encodeHTML( module.getPath() ) + "\"" : "<div class=\"module not-licensed\"" );
            page.append( " style=\"background:" ).append( StringFunctions.encodeHTML( color ) ).append( "\">" );
            if( module.getBigIconUrl( 48 ) != null ) {
                page.append( "<img src=\"" ).append( ctx ).append( "/icon?module=" ).append( StringFunctions.encodeHTML( module.getPath() ) )
                    .append( "&amp;size=48\" width=\"48\" height=\"48\" alt=\"\">" );
            }
            page.append( "<h2>" ).append( StringFunctions.encodeHTML( module.getName() ) ).append( "</h2><p>" )
                .append( StringFunctions.encodeHTML( module.getDescription() ) ).append( "</p>" );
            page.append( licensed ? "</a>\n" : "<p>not licensed</p></div>\n" );
        }
        page.append( "</main>\n</body>\n</html>\n" );
        byte[] data = page.toString().getBytes( StandardCharsets.UTF_8 );
        resp.setContentType( "text/html; charset=utf-8" );
        resp.setContentLength( data.length );
        resp.getOutputStream().write( data );
    }
}
