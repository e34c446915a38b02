/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.setupwizard.api;

import java.util.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.nio.charset.*;
import java.util.function.*;
import java.util.concurrent.*;
import java.lang.reflect.Type;
import java.lang.reflect.ParameterizedType;
import javax.net.ssl.*;
import java.security.cert.*;
import com.inet.shared.utils.Version;

public abstract class AutoSetupStep implements SetupStep {

    public abstract StepKey stepKey();

    public abstract String getStepDisplayName();

    public abstract Version getMigrationVersion();

    public abstract boolean hasPendingTasks();

    public abstract SetupStepPriority getPriority();

    public abstract InfoMessageGetter getExecutionInfoMessage(StepConfiguration configuration);

    public abstract void execute(StepConfiguration configuration, Map device) throws StepExecutionException;

    protected AutoSetupStep.StepExecutionProgressListener getStepExecutionProgressListener() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public interface StepExecutionProgressListener {
    }
}
