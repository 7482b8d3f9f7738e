package ir.melnonor.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import ir.melnonor.app.data.Msg

/**
 * Index is size minus one, so 5 messages scroll to item 4.
 */
suspend fun scrollToLatest(listState: LazyListState, messages: State<List<Msg>>) {
    // Scrolls to the last message in the list.
    listState.animateScrollToItem(messages.value.size - 1)
}
