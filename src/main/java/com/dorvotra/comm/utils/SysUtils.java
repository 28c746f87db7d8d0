/*
 * Maps the JVM's os.name property to WINDOWS, LINUX or MAC and caches the answer in a static
 * field.
 */
package com.dorvotra.comm.utils;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class SysUtils {
	private static String systemType = StringUtils.EMPTY;

    public static String getPlatform() {
        // An unmatched name leaves the cache blank, so later calls read the property again and
        // still return it blank.
        if (StringUtils.isNotBlank(systemType)) {
            return systemType;
        }

        Properties props = System.getProperties();
        String os = props.getProperty("os.name");
        if (os.startsWith("windows") || os.startsWith("Windows")) {
            systemType = "WINDOWS" ;
        } else if (os.startsWith("linux") || os.startsWith("Linux")) {
            systemType = "LINUX" ;
        } else if (os.startsWith("Mac") || os.startsWith("mac")) {
            systemType = "MAC" ;
        }

        return systemType;
    }
}
