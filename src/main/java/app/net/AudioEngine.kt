/*
 * The audio engine a ChannelManager joins channels through. The RTC implementation is
 * app.diagnosis.RtcEngineManager, which ChannelManager casts it to.
 */
package app.net

interface AudioEngine
