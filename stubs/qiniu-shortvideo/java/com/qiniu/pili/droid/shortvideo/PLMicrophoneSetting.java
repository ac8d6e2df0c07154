// Stand-in for Qiniu short video's PLMicrophoneSetting: the microphone channel configuration. Nothing is recorded here
// (see PLShortVideoRecorder), so it is taken and not used.
package com.qiniu.pili.droid.shortvideo;

public class PLMicrophoneSetting {
    public void setChannelConfig(int channelConfig) {
    }
}
