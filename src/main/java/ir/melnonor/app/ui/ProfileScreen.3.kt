package ir.melnonor.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.melnonor.app.data.Post
import ir.melnonor.app.ui.theme.LocalPalette

// Closes the menu, then runs the given action.
private fun dismissThenRunFirst(function: () -> Unit, state: MutableState<Boolean>) {
    // The menu is closed before the action runs, so it is already hidden even if the action
    // throws.
    state.value = false
    function.invoke()
}

// Closes the menu and opens the system share sheet with the profile text; failures are ignored.
private fun shareProfile(scope: ColumnScope, state: MutableState<Boolean>, context: Context, s: String) {
 // The menu closes before the intent is built, so it stays closed even when starting the chooser
 // throws; runCatching swallows that exception.
 state.value = false; runCatching { val send= Intent(Intent.ACTION_SEND).apply { type="text/plain"; putExtra(Intent.EXTRA_TEXT, s) }
 context.startActivity(Intent.createChooser(send,"اشتراک پروفایل")) }
}

/**
 * Same behaviour as dismissThenRunFirst: close first, then run the action.
 */
private fun dismissThenRunSecond(function: () -> Unit, state: MutableState<Boolean>) {
    state.value = false
    function.invoke()
}

/**
 * Same behaviour as dismissThenRunFirst: close first, then run the action.
 */
private fun dismissThenRunThird(function: () -> Unit, state: MutableState<Boolean>) {
    state.value = false
    function.invoke()
}

/**
 * Corner radius 21dp is half the 42dp height, so the ends form full semicircles.
 */
@Composable
private fun Btn(text: String, icon: ImageVector, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) { Row(modifier .height(42.dp) .background(color, RoundedCornerShape(21.dp)) .tap(RoundedCornerShape(21.dp)) { onClick() }, verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.Center){ Icon(icon,null,tint= Color.White,modifier=Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text(t(text),color= Color.White,fontWeight=FontWeight(600),fontSize=13.sp) } }

/**
 * When mediaUrl gives null the tile shows the post text instead, with a null text shown as an
 * empty string; the tile fills whatever size its caller gives it.
 */
@Composable
private fun PostTile(post: Post, s: String, onClick: () -> Unit) { val p=LocalPalette.current; val url= mediaUrl(post.imagePath,s); Box(Modifier .fillMaxSize() .background(Tg.surface2(p), RoundedCornerShape(10.dp)) .tap(RoundedCornerShape(10.dp)){onClick()}){ if(url!=null) AsyncImage(url, post.text, contentScale=ContentScale.Crop, modifier=Modifier.fillMaxSize()) else Box(modifier = Modifier.fillMaxSize().background(p.accentSoft).padding(8.dp), contentAlignment = Alignment.Center) { Text(post.text?:"",fontSize=11.sp,color=p.text,maxLines=4,overflow=TextOverflow.Ellipsis) } } }

/**
 * The count goes through faNum before display; the label is shown as given.
 */
@Composable
fun Stat(n: Int, label: String) { val p=LocalPalette.current; Column(horizontalAlignment=Alignment.CenterHorizontally){ Text(faNum(n),fontWeight=FontWeight(900),fontSize=15.sp,color=p.text); Text(label,fontSize=11.sp,color=p.textMuted) } }

@Composable
fun Loading() { Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment=Alignment.Center){ CircularProgressIndicator(strokeWidth=2.dp,modifier=Modifier.size(24.dp)) } }

@Composable
fun Empty(text: String) { val p=LocalPalette.current; Box(Modifier.fillMaxWidth().padding(28.dp),contentAlignment=Alignment.Center){ Text(text,color=Color(0xFF999999),fontSize=13.sp) } }
