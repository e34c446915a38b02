/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.logging;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

import com.inet.classloader.BaseLocator;
import com.inet.lib.util.IOFunctions;

/**
 * Events of the system event log: one line each, with its time, in the file systemevents.log of the base directory.
 */
public enum SystemEventLog {
    ServerRestarted;

    public void log() {
        try {
            Path file = IOFunctions.getFile(BaseLocator.getBaseDirectory().getURL()).toPath().resolve("systemevents.log");
            Files.createDirectories(file.getParent());
            Files.writeString(file, Instant.now() + " " + name() + System.lineSeparator(), StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
