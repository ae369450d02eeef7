/*
 * Groups a list of AppItem entries under a single Category value.
 */
package com.sellerix.uistubrecomendation.model

data class PageItem(
    val category: Category,
    val apps: List<AppItem>
)
