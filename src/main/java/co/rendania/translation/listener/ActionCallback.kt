package co.rendania.translation.listener

import co.rendania.translation.model.Result

/** Outcome of a channel or room action (languages, speakers, scenario, engine, delivery mode). */
interface ActionCallback {
    fun onSuccess(result: Result)
    fun onError(code: Int, ex: Exception)
}
