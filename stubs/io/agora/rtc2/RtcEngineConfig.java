/*
 * Stand-in for io.agora.rtc2.RtcEngineConfig (Agora RTC SDK 4.x): the fields the SDK sets.
 */
package io.agora.rtc2;

import android.content.Context;

public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
    public int mChannelProfile;
    public int mAudioScenario;
    public int mAreaCode;
}
