package com.melnemex.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.ui.search.SearchResult
import com.melnemex.app.ui.search.SearchResultType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A For You card: the result's thumbnail, title and channel. */
@Composable
fun ZunoForYouItem(result: SearchResult, onClick: () -> Unit) {
    ZunoRowCard(result.videoId, { zunoForYouThumbnail(result) }, result.title, result.channel, onClick)
}

/** A Listen again card: the history item's thumbnail, title and artist. */
@Composable
fun ZunoListenAgainItem(item: PlaybackHistoryItem, onClick: () -> Unit) {
    ZunoRowCard(item.videoId, { recentPlaybackThumbnail(item) }, item.title, item.artist, onClick)
}

/** One search result: thumbnail, title, channel, and its duration, or a playlist's item count. */
@Composable
fun SearchResultItem(result: SearchResult, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ZunoThumbnail(result.videoId, Modifier.width(128.dp)) { searchResultThumbnail(result) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(result.title, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(result.channel, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
            val detail = if (result.resultType == SearchResultType.PLAYLIST) {
                listOf("Lista", result.itemCountText)
            } else {
                listOf(result.duration, result.metadata)
            }.filter { it.isNotBlank() }.joinToString(" • ")
            if (detail.isNotEmpty()) {
                Text(detail, color = Color.White.copy(alpha = 0.55f), style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
        }
    }
}

internal fun RecentClick(onRecentClick: (PlaybackHistoryItem) -> Unit, item: PlaybackHistoryItem): () -> Unit = {
    onRecentClick(item)
}

internal fun DiscoveryClick(onDiscoveryClick: (String, String) -> Unit, label: String, href: String): () -> Unit = {
    onDiscoveryClick(label, href)
}

internal fun MoodClick(onMoodClick: (String) -> Unit, label: String): () -> Unit = {
    onMoodClick(label)
}

/** The discovery card's artwork with its label over it. */
@Composable
fun DiscoveryCardContent(imageRes: Int, label: String) {
    Box(contentAlignment = Alignment.BottomStart) {
        Image(painterResource(imageRes), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Text(
            label,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth().background(Color(0x99000000)).padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

@Composable
fun MoodChipContent(label: String, accent: Color) {
    Text(label, color = accent, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
}

@Composable
fun ZunoGenreCardArt(imageRes: Int, title: String) {
    ZunoGenreImage(imageRes, title)()
}

@Composable
private fun ZunoRowCard(key: String, load: suspend () -> Bitmap?, title: String, subtitle: String, onClick: () -> Unit) {
    Column(Modifier.width(160.dp).clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        ZunoThumbnail(key, Modifier.fillMaxWidth(), load)
        Text(title, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(subtitle, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}

/** A 16:9 thumbnail, loaded off the main thread; a plain box until it arrives or when there is none. */
@Composable
internal fun ZunoThumbnail(key: String, modifier: Modifier, load: suspend () -> Bitmap?) {
    val bitmap by produceState<Bitmap?>(initialValue = null, key) {
        value = withContext(Dispatchers.IO) { load() }
    }
    Box(modifier.aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).background(Color(0xFF221D2E))) {
        bitmap?.let {
            Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}
