/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.config.structure.model;

/**
 * A number property of the configuration shown in one of several units.
 */
public class UnitConfigProperty {

    /**
     * A unit: the factor from the stored value to the shown one, and its label.
     */
    public static class Unit {

        private final double factor;

        private final String label;

        public Unit(double factor, String label) {
            this.factor = factor;
            this.label = label;
        }
    }
}
