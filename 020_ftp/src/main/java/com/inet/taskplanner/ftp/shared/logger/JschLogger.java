/*
 * Forwards JSch's log output to the plugin logger, mapping each JSch level to the matching level.
 * isEnabled returns true for every level, so JSch always passes its messages on and filtering
 * depends on the plugin logger's configuration. Levels outside the five known ones are dropped.
 */
package com.inet.taskplanner.ftp.shared.logger;

import com.inet.taskplanner.ftp.TaskPlannerFtpServerPlugin;
import com.jcraft.jsch.Logger;

/**
 * Plug this Logger into JSch
 * 
 */
public class JschLogger implements Logger {

    @Override
    public boolean isEnabled(int level) {
        return true;
    }

    @Override
    public void log(int level, String message) {
        switch (level) {
            case Logger.DEBUG:
                TaskPlannerFtpServerPlugin.LOGGER.debug(message);
                return;
            case Logger.INFO:
                TaskPlannerFtpServerPlugin.LOGGER.info(message);
                return;
            case Logger.WARN:
                TaskPlannerFtpServerPlugin.LOGGER.warn(message);
                return;
            case Logger.ERROR:
                TaskPlannerFtpServerPlugin.LOGGER.error(message);
                return;
            case Logger.FATAL:
                TaskPlannerFtpServerPlugin.LOGGER.fatal(message);
                return;
            default:
                return;
        }
    }

}
