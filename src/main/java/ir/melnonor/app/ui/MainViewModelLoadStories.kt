/*
 * Fetches story entries for chat peers and the current user, attaches profiles, and publishes
 * per-author StoryUser groups to _stories.
 */
package ir.melnonor.app.ui

import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.StoryUser

internal suspend fun MainViewModel.loadStories(rows: List<ChatRow>) {
    val ids = (rows.mapNotNull { it.peerId } + listOfNotNull(myId)).distinct()
    // A failed fetch counts as no stories, which clears _stories below.
    val feed = try {
        repo.storyFeed(ids)
    } catch (e: Throwable) {
        emptyList()
    }
    if (feed.isEmpty()) {
        _stories.value = emptyList()
        return
    }
    // If profiles fail, every author is dropped and _stories ends up empty.
    val profs = try {
        repo.profiles(feed.map { it.userId }.distinct())
    } catch (e: Throwable) {
        emptyList()
    }
    val profMap = profs.associateBy { it.id }
    // Each user's story is the list of their entries, oldest first.
    // Users whose profile didn't come back are skipped.
    val byUser = feed.groupBy { it.userId }
    val users = byUser.mapNotNull { (uid, posts) ->
        val prof = profMap[uid] ?: return@mapNotNull null
        StoryUser(prof, posts.sortedBy { it.createdAt ?: "" })
    }.sortedByDescending { it.posts.lastOrNull()?.createdAt ?: "" }
    _stories.value = users
}
