/*
 * Stand-in for io.agora.rtc2.IRtcEngineEventHandler (Agora RTC SDK 4.x): the engine's event
 * callbacks. Only the callbacks the SDK overrides.
 */
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
}
