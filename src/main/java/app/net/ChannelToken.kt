/*
 * Identity handle of one RTM client of the online engine. Callbacks compare it by reference with
 * the engine's active token to drop results of a superseded client.
 */
package app.net

interface ChannelToken
