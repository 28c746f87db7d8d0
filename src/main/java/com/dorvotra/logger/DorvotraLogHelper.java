/*
 * Holds per-thread extra text that DorvotraLogAppender adds to each message; getLogAddedInfo
 * returns "" when nothing, or only blanks, was set for the thread.
 */
package com.dorvotra.logger;

import org.apache.commons.lang3.StringUtils;

public class DorvotraLogHelper {
    private static ThreadLocal<String> mapLogAdderInfo = new ThreadLocal<String>();
    public static void setLogAddedInfo(String info) {
        mapLogAdderInfo.set(info);
    }
    public static String getLogAddedInfo() {
        String info  = mapLogAdderInfo.get();
        if(StringUtils.isBlank(info)) {
            return "";
        } else {
            return info;
        }
    }

}
