package co.rendania.translation.listener

/** Outcome of SDK start-up and sign-in. */
interface AuthCallback {
    fun onSuccess()
    fun onError(errorCode: Int, error: Exception)
}
