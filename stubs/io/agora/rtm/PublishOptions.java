/*
 * Stand-in for io.agora.rtm.PublishOptions (Agora RTM 2.x); the SDK sets nothing on it.
 */
package io.agora.rtm;

public class PublishOptions {
}
