/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.config.structure.provider;

import java.io.File;
import java.util.Locale;

import com.inet.classloader.BaseLocator;

/**
 * Validation helpers of the configuration.
 */
public class ConfigValidator {

    /**
     * @return null if a file of this name may be written, else why not (in English: the stand-in has no other texts)
     */
    public static String checkWritableFilePossible(String fileName, Locale locale) {
        File file = new File(fileName).getAbsoluteFile();
        if (BaseLocator.isRestrictedPath(file.toPath())) {
            return "The file " + file + " lies in the server's base directory and must not be written.";
        }
        if (file.exists() ? !file.isFile() || !file.canWrite() : file.getParentFile() == null || !file.getParentFile().canWrite()) {
            return "The file " + file + " cannot be written.";
        }
        return null;
    }
}
