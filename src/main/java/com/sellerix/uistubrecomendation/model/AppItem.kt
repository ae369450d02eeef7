/*
 * Holds one app's identifier, name and icon URL, plus a mutable added flag.
 */
package com.sellerix.uistubrecomendation.model

data class AppItem(
    val identifier: String,
    val name: String,
    val iconUrl: String,
    var isAdded: Boolean
)
