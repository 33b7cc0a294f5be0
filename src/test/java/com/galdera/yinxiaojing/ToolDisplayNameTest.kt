/*
 * Checks that qkToolDisplayName cuts trailing platform tags and the separators before them from a
 * tool's raw name.
 */
package com.galdera.yinxiaojing

import com.rensatro.runtime.QkTool
import com.rensatro.runtime.qkToolDisplayName
import org.junit.Assert.assertEquals
import org.junit.Test

class ToolDisplayNameTest {
    private fun name(raw: String) = qkToolDisplayName(QkTool(raw, "", ""))

    @Test fun platformTagsAndTrailingSeparatorsAreStrippedButANameThatEmptiesIsKept() {
        assertEquals("Foo", name("Foo - Android"))
        assertEquals("变声器", name("变声器 APK"))
        assertEquals("音效剪辑", name("音效剪辑 android apk"))
        assertEquals("录音机", name("录音机_安卓版"))
        // Stripping would leave nothing here, so the trimmed tag itself is expected back.
        assertEquals("APK", name("  APK "))
        assertEquals("Android Studio 插件", name("Android Studio 插件"))
    }
}
