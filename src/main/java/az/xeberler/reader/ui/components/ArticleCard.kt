/*
 * Draws one article as a clickable Material card. It shows an optional cropped image, the title,
 * and up to three lines of description, then a meta line with bookmark and share buttons. The card
 * itself, the bookmark button and the share button each call their own lambda, so the caller
 * decides what opening, bookmarking and sharing do. The card holds no state: read and bookmarked
 * come from the Article, and the card only redraws when the caller passes an updated one.
 */
package az.xeberler.reader.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import az.xeberler.reader.data.Article
import coil.compose.AsyncImage

/** One article in the feed; a read article is dimmed and its title no longer bold. */
@Composable
fun ArticleCard(
    article: Article,
    onClick: () -> Unit,
    onToggleBookmark: () -> Unit,
    onShare: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The IconButtons inside handle their own clicks, so tapping bookmark or share does not also
    // fire the card's onClick.
    Card(
        onClick = onClick,
        colors = CardDefaults.cardColors(
            containerColor = if (article.isRead) colors.surfaceVariant else colors.surfaceContainerHigh,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // With no image URL the 160 dp slot is left out entirely rather than shown empty. The
        // content description is null because the title beside it already names the article.
        if (article.imageUrl != null) {
            AsyncImage(
                model = article.imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .clip(MaterialTheme.shapes.medium),
            )
        }
        Column(modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp)) {
            Text(
                article.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = if (article.isRead) FontWeight.Normal else FontWeight.Bold,
                color = if (article.isRead) colors.onSurfaceVariant else colors.onSurface,
            )
            // A blank description, including whitespace only, drops both the text and its 4 dp top
            // gap.
            if (article.description.isNotBlank()) {
                Text(
                    article.description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(start = 12.dp),
        ) {
            // Null parts are dropped, and a blank pubDate is turned into null so it is dropped
            // too. For example, category "İdman", author null and pubDate "" give just "İdman".
            // weight(1f) lets the text take the leftover width so the two icons stay at the right
            // edge.
            Text(
                listOfNotNull(article.category, article.author, article.pubDate.ifBlank { null }).joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = colors.primary,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onToggleBookmark) {
                Icon(
                    if (article.isBookmarked) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                    contentDescription = if (article.isBookmarked) "Saxlanılıb" else "Saxla",
                )
            }
            IconButton(onClick = onShare) {
                // FeedScreenTest locates the share button by "Paylaş".
                Icon(Icons.Filled.Share, contentDescription = "Paylaş")
            }
        }
    }
}
