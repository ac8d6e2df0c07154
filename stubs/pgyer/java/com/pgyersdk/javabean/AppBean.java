// Stand-in for the Pgyer SDK's AppBean: a published version's name and release note, as the update dialog shows them.
package com.pgyersdk.javabean;

public class AppBean {
    public String versionName;
    public String releaseNote;
}
