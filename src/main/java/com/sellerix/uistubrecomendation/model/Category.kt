package com.sellerix.uistubrecomendation.model

/**
 * A category of recommended apps; name is the apps' genre.
 */
data class Category(
    val name: String
)
