/*
 * Draws one cell of a lazy emoji grid: the string at the given index is shown at 40 sp in a
 * centred 64 dp box, and tapping it runs a SendStickerAction built from the view model, that
 * string and the shared showEmoji state.
 */
package ir.melnonor.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ChatGridItem(
    private val items: List<String>,
    private val vm: MainViewModel,
    private val showEmoji: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val s = items[index]
        // The tap action is remembered per view model and string, so recomposition reuses it;
        // showEmoji is not a key.
        Box(
            Modifier.size(64.dp).tap(
                onClick = remember(vm, s) { SendStickerAction(vm, s, showEmoji) }
            ),
            contentAlignment = Alignment.Center,
        ) { Text(s, fontSize = 40.sp) }
    }
}
