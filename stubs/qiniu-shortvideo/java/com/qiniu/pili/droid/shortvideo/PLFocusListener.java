// Stand-in for Qiniu short video's PLFocusListener: the camera's focus callbacks.
package com.qiniu.pili.droid.shortvideo;

public interface PLFocusListener {
    void onAutoFocusStart();

    void onAutoFocusStop();

    void onManualFocusStart(boolean result);

    void onManualFocusStop(boolean result);

    void onManualFocusCancel();
}
