/*
 * Maps a grid index to its category name. An out-of-range index throws.
 */
package com.eldetro.player.ui.screens

class CategoryNameAt(
    private val displayCategories: List<String>
) : (Int) -> String {
    override fun invoke(index: Int): String {
        return displayCategories[index]
    }
}
