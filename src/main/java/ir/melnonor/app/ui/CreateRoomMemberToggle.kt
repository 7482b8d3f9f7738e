package ir.melnonor.app.ui

import androidx.compose.runtime.MutableState
import ir.melnonor.app.data.ChatRow

/** Toggles the roster row's peerId in the members set; rows without a peerId are ignored. */
private fun CreateRoomMemberToggle(
    membersState: MutableState<Set<String>>,
    chatRow: ChatRow,
    on: Boolean,
): () -> Unit = {
    chatRow.peerId?.let { pid ->
        membersState.value =
            if (on) membersState.value - pid else membersState.value + pid
    }
}
