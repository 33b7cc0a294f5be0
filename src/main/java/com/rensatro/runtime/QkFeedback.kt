/*
 * One feedback post of the user as the feedback screen shows it: the text, its time, the service's
 * reply (blank when none) and the poster's avatar and nickname.
 */
package com.rensatro.runtime

data class QkFeedback(
    val content: String,
    val time: String,
    val reply: String,
    val avatar: String,
    val nickname: String,
)
