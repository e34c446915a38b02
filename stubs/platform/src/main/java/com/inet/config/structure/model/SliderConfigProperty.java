/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.config.structure.model;

/**
 * A number property of the configuration set with a slider.
 */
public class SliderConfigProperty {

    /**
     * An end of the slider.
     */
    public static class SliderBound {
    }
}
