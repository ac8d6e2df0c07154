// Stand-in for Qiniu short video's PLAudioEncodeSetting: the audio codec and channel count. Nothing is encoded here (see
// PLShortVideoRecorder), so they are taken and not used.
package com.qiniu.pili.droid.shortvideo;

public class PLAudioEncodeSetting {
    public void setHWCodecEnabled(boolean enabled) {
    }

    public void setChannels(int channels) {
    }
}
