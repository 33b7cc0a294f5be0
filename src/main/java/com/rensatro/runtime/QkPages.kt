/*
 * Turns a tool's raw name into a display name by stripping trailing Android/APK tags and separator
 * characters.
 */
package com.rensatro.runtime

/**
 * Examples: "Foo - Android" becomes "Foo -" after the regex, then "Foo" after the trims. "APK"
 * alone empties out, so the trimmed original "APK" is kept.
 */
fun qkToolDisplayName(tool: QkTool): String = tool.name
    .replace(Regex("""\s*(?:android\s*)?apk\s*$|\s*(?:android|安卓版|安卓)\s*$""", RegexOption.IGNORE_CASE), "")
    .trim()
    .trimEnd { it.isWhitespace() || it == '-' || it == '—' || it == '_' || it == '|' || it == '·' || it == '/' }
    .ifBlank { tool.name.trim() }
