/*
 * Payload of QkRuntimeEvent.UpdateChecked: the result of an update check.
 */
package com.rensatro.runtime

class QkUpdateInfo
