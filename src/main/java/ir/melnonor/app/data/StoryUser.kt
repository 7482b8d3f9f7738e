package ir.melnonor.app.data

/** A user's profile together with their posts. */
data class StoryUser(val profile: Profile, val posts: List<Story>)
