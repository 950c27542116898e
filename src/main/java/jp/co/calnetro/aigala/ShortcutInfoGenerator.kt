package jp.co.calnetro.aigala

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon

/**
 * Publishes the app's dynamic launcher shortcuts.
 */
class ShortcutInfoGenerator(private val context: Context) {

    /**
     * The shortcut to the chat list, opened by [intent].
     */
    fun createChatsShortcut(intent: Intent) {
        publish("chats", "Chats", R.mipmap.ic_shortcut_chats, intent)
    }

    /**
     * The shortcut to search, opened by [intent].
     */
    fun createSearchShortcut(intent: Intent) {
        publish("search", "Search", R.mipmap.ic_shortcut_search, intent)
    }

    private fun publish(id: String, label: String, icon: Int, intent: Intent) {
        val shortcut = ShortcutInfo.Builder(context, id)
            .setShortLabel(label)
            .setIcon(Icon.createWithResource(context, icon))
            .setIntent(intent)
            .build()
        context.getSystemService(ShortcutManager::class.java)?.addDynamicShortcuts(listOf(shortcut))
    }
}
