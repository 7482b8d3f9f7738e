/*
 * Sorts chat rows newest first by the epoch milliseconds of each row's lastMessageAt; null rows
 * and missing or unparsable timestamps count as zero and sink last.
 */
package ir.melnonor.app.ui

import ir.melnonor.app.data.ChatRow
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

/** Newest-first ordering for the chat list. */
internal class LastMessageDescending(
    private val scope: CoroutineScope,
) : Comparator<ChatRow?> {

    override fun compare(a: ChatRow?, b: ChatRow?): Int {
        val ta = parsedLastMillis(a)
        val tb = parsedLastMillis(b)
        // Operands are swapped: a at 2000 ms versus b at 1000 ms gives negative, so a sorts first.
        return compareValues(tb, ta)
    }

    private fun parsedLastMillis(row: ChatRow?): Long {
        val s = row?.lastMessageAt.orEmpty()
        return try {
            Instant.parse(s).toEpochMilli()
        } catch (_: Throwable) {
            0L
        }
    }
}
