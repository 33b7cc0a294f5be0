/*
 * Callback that receives runtime events; as a fun interface it can be supplied as a lambda.
 */
package com.rensatro.runtime

fun interface QkRuntimeListener {
    fun onEvent(event: QkRuntimeEvent)
}
