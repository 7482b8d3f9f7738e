package ir.melnonor.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.FoundUser
import ir.melnonor.app.ui.theme.Palette

private fun currentQuery(state: MutableState<String>): String = state.value

/**
 * Each FoundUser id serves as the LazyColumn item key, so ids in this list must be unique; Compose
 * rejects duplicate keys.
 */
private fun currentResults(state: MutableState<List<FoundUser>>): List<FoundUser> =
    state.value

private fun isSearching(state: MutableState<Boolean>): Boolean = state.value

private fun setSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

internal fun runAction(action: () -> Unit) {
    action()
}

internal fun onQueryChange(query: MutableState<String>, value: String) {
    setQuery(query, value)
}

/* ---------------- LazyColumn content: search results, an empty-result hint and a footer item ---------------- */

internal fun addContactListContent(
    searchResults: MutableState<List<FoundUser>>,
    model: MainViewModel,
    onDone: () -> Unit,
    aliasDialogFor: MutableState<FoundUser?>,
    app: RitengerApp,
    palette: Palette,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    context: Context,
): LazyListScope.() -> Unit = {
    val results = currentResults(searchResults)
    items(
        count = results.size,
        key = { index -> results[index].id },
    ) { index ->
        FoundUserRow(
            user = results[index],
            model = model,
            onDone = onDone,
            aliasDialogFor = aliasDialogFor,
            app = app,
            palette = palette,
        )
    }
    if (currentQuery(query).trim().length >= 2 &&
        currentResults(searchResults).isEmpty() &&
        !isSearching(searching)
    ) {
        // Shown only when the trimmed query has two or more characters, there are no results and
        // no search is running, so the hint does not flash during a search or for one character.
        item {
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("کاربری پیدا نشد", color = palette.muted, fontSize = 13.sp)
            }
        }
    }
    item {
        // The footer is added on every build, even when the list is empty.
        AddContactFooter(palette, context)
    }
}
