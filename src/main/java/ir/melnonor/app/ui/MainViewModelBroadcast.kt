/*
 * Sends an admin broadcast and passes the repository's Boolean result to done.
 */
package ir.melnonor.app.ui

suspend fun MainViewModel.runBroadcast(title: String, body: String, done: (Boolean) -> Unit) =
    done(repo.adminBroadcast(title, body))
