/*
 * Base of the SDK's authorisation steps that report through an InitAuthCallback.
 */
package co.rendania.translation.auth

import app.crypto2.InitAuthCallback

internal abstract class AuthBase {
    abstract fun initAuth(callback: InitAuthCallback)
}
