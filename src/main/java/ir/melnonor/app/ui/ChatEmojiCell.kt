/*
 * Draws one emoji of a grid as a centered 22 sp glyph in a 40 dp box, and gives the click action
 * that emoji and the draft state the picker shares.
 */
package ir.melnonor.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One emoji cell of the picker:
 *      tapping it adds the emoji to the draft.
 */
internal class ChatEmojiCell(
    private val items: List<String>,
    private val draft: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val s = items[index]
        Box(Modifier.size(40.dp).tap(onClick = AppendEmojiAction(s, draft)), contentAlignment = Alignment.Center) {
            Text(s, fontSize = 22.sp)
        }
    }
}
