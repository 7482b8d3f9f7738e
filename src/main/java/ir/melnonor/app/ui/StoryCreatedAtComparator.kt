/*
 * Orders stories oldest first by comparing createdAt as strings, with missing values first.
 */
package ir.melnonor.app.ui

import ir.melnonor.app.data.Story

internal class StoryCreatedAtComparator : Comparator<Story> {
    override fun compare(a: Story, b: Story) = compareValues(a.createdAt ?: "", b.createdAt ?: "")
}
