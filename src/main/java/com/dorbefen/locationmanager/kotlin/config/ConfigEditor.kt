/*
 * Maps Kotlin types onto TSConfig.Editor fields: the token travels in its JSON form, and the http
 * group is edited in place.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.HttpEditor
import com.dorbefen.locationmanager.kotlin.TransistorToken

/** Stages config changes on a TSConfig editor; the editor's commit keeps them. */
class ConfigEditor(private val editor: TSConfig.Editor) {
    var transistorAuthorizationToken: TransistorToken?
        get() = editor.authorization?.let { TransistorToken.fromJson(it) }
        set(value) {
            // Setting null clears the token, so HttpService then sends no Authorization header.
            editor.authorization = value?.toJson()
        }

    /** Changes the http group: where and how recorded locations are sent. */
    fun http(block: HttpEditor.() -> Unit) {
        editor.http.block()
    }
}
