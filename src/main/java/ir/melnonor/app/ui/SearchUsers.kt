package ir.melnonor.app.ui

import ir.melnonor.app.data.FoundUser

/** Looks up users matching [q] and hands the result to [done]. */
internal suspend fun MainViewModel.searchUsers(
    q: String,
    done: (List<FoundUser>) -> Unit,
) {
    // If findUsers throws, the exception propagates and done is never called.
    done(repo.findUsers(q))
}
