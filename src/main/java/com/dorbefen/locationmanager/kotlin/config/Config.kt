/*
 * Kotlin entry point to TSConfig's editor.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig

/** The engine's kept config. */
class Config(private val context: Context) {
    /** Applies the block to an editor of the kept config, then commits it. */
    fun edit(block: ConfigEditor.() -> Unit) {
        // If the block throws, commit is never reached, and none of its changes are kept.
        val editor = TSConfig.getInstance(context).edit()
        ConfigEditor(editor).block()
        editor.commit()
    }
}
