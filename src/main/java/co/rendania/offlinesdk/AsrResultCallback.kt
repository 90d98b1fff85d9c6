/*
 * Callback held by an offline recognition session handle (app.hash.AsrSessionHandle).
 */
package co.rendania.offlinesdk

interface AsrResultCallback
