/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.fs;

import java.io.IOException;
import java.io.InputStream;

public interface ResourceFile {

    String getName();

    long length();

    InputStream getInputStream() throws IOException;
}
