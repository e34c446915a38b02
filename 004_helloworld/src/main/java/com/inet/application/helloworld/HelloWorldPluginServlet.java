/*
 * Serves a fixed Hello World HTML page as a plugin servlet at /helloworld.
 */
package com.inet.application.helloworld;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.inet.http.PluginServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Answers its path with a Hello World page.
 */
public class HelloWorldPluginServlet implements PluginServlet {

    @Override
    public String getPathSpec() {
        // This is the path the servlet is reached under; the test requests exactly this path.
        return "/helloworld";
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        // The declared charset matches the UTF-8 bytes written below, and the type is set before
        // any output is written.
        response.setContentType( "text/html; charset=utf-8" );
        response.getOutputStream().write( "<!DOCTYPE html>\n<html><head><title>Hello World</title></head><body><h1>Hello World</h1></body></html>\n".getBytes( StandardCharsets.UTF_8 ) );
    }
}
