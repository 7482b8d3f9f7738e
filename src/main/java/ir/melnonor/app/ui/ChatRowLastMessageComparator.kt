/*
 * Orders chat rows newest last message first, parsing each timestamp as an ISO-8601 instant.
 */
package ir.melnonor.app.ui

import ir.melnonor.app.data.ChatRow
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

internal class ChatRowLastMessageComparator(private val scope: CoroutineScope) : Comparator<ChatRow> {
    override fun compare(a: ChatRow, b: ChatRow) = compareValues(lastMessageMillis(b), lastMessageMillis(a))

    /**
     * Null or unparsable timestamps become 0, the epoch, placing those rows after any later
     * message.
     */
    private fun lastMessageMillis(row: ChatRow) = try {
        Instant.parse(row.lastMessageAt ?: "").toEpochMilli()
    } catch (e: Throwable) {
        0L
    }
}
