/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 * It stands in for the report engine's user defined formula functions: the public methods of a registered
 * UserDefinedFunction are the functions a report formula can call by name (see Engine.callFunction).
 */
package com.inet.report.formula;

public interface UserDefinedFunction {
}
