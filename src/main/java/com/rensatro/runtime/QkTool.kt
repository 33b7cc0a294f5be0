/*
 * Tool record where only name, description and URL must be supplied.
 */
package com.rensatro.runtime

data class QkTool(
    val name: String,
    val description: String,
    val url: String,
    val id: Int = 0,
    val icon: String = "",
    val downloadCount: Int = 0,
    val iconData: String = ""
)
