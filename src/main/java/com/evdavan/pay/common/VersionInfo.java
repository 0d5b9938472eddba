/*
 * Builds one display line joining a fixed SDK version number, a source revision and a build time.
 */
package com.evdavan.pay.common;

public class VersionInfo {

    public static String getSdkVersion(){
    	StringBuilder version = new StringBuilder();
    	version.append("星河sdk版本号：").append("4.268.0")
		    .append("   GitVersion:").append("591530ea")
		    .append("   BuildTime:").append("2025-08-15 14:51");
    	return version.toString();
    }
}
