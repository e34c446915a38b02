/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 * It stands in for the report engine's database part of a report; the tree only hands the class to the process bridge.
 */
package com.inet.report;

public class DatabaseTables {
}
