package ir.melnonor.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Pauses the story while the press is held and resumes it on release. */
suspend fun PressGestureScope.pressPauseOnNext(
  paused: MutableState<Boolean>, offset: Offset
) {
  paused.value = true
  tryAwaitRelease()
  // Runs after either a release or a cancelled press, because the result of tryAwaitRelease is
  // ignored.
  paused.value = false
}
