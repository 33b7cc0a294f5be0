/*
 * Enumerates the four severity levels a notice can carry.
 */
package com.rensatro.runtime

enum class QkNoticeType {
    INFO,
    SUCCESS,
    WARNING,
    ERROR
}
