package ir.melnonor.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Pauses the story while the press is held and resumes it on release. */
suspend fun PressGestureScope.pressPauseOnPrevious(
  paused: MutableState<Boolean>, offset: Offset
) {
  paused.value = true
  // Returns false when the press is cancelled rather than released; the pause is lifted either
  // way.
  tryAwaitRelease()
  paused.value = false
}
