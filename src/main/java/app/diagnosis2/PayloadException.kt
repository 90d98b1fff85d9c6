package app.diagnosis2

/** An RTM message whose payload misses what its kind requires. */
class PayloadException(message: String) : Exception(message)
