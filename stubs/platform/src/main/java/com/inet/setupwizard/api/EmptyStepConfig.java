/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.setupwizard.api;

public class EmptyStepConfig implements StepConfiguration {
}
