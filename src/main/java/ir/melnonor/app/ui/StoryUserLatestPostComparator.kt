/*
 * Sorts story users newest first by their final post's createdAt string; empty values sort last.
 */
package ir.melnonor.app.ui

import ir.melnonor.app.data.StoryUser

private class StoryUserLatestPostComparator : Comparator<StoryUser> {
    override fun compare(a: StoryUser, b: StoryUser) = compareValues(latestPostTime(b), latestPostTime(a))

    private fun latestPostTime(user: StoryUser) = user.posts.lastOrNull()?.createdAt ?: ""
}
