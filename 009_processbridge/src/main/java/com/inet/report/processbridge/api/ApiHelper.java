package com.inet.report.processbridge.api;

/**
 * Helper for reporting calls from a bridged process, exposed by the reporting process bridge API together with the
 * engine classes.
 */
public class ApiHelper {
}
