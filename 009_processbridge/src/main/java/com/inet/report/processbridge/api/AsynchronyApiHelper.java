package com.inet.report.processbridge.api;

/**
 * Helper for asynchronous reporting calls from a bridged process, exposed by its own asynchronous process bridge API.
 */
public class AsynchronyApiHelper {
}
