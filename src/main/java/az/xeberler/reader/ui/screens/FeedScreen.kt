/*
 * Builds the news feed screen from FeedViewModel state and the stored user prefs: a top bar that
 * switches between a title and a search field, a category row, a floating button for new articles
 * or scrolling up, and a pull-to-refresh list of ArticleCard items or an EmptyState message.
 * Search text lives in local state and is pushed to the view model on each change, while filter,
 * refresh, read and bookmark actions go straight to the view model. Article taps go through
 * openArticleLink, which picks an external browser or a Custom Tab from the openInExternalBrowser
 * pref, and sharing goes through shareArticle and the system chooser.
 */
package az.xeberler.reader.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import az.xeberler.reader.XeberlerApp
import az.xeberler.reader.data.Article
import az.xeberler.reader.data.UserPrefs
import az.xeberler.reader.ui.components.ArticleCard
import az.xeberler.reader.ui.components.CategoryRow
import az.xeberler.reader.viewmodel.FeedViewModel
import az.xeberler.reader.viewmodel.FilterMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * requestPostNotifications runs once, on the first composition of this screen, and
 * initialArticleLink is opened once for each distinct non-null value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedScreen(
    onOpenSettings: () -> Unit,
    requestPostNotifications: () -> Unit,
    initialArticleLink: String? = null,
) {
    val context = LocalContext.current
    // The cast needs the application class to be XeberlerApp and fails with ClassCastException
    // otherwise; the app supplies both the view model factory and the prefs store.
    val app = context.applicationContext as XeberlerApp
    // viewModel returns the instance held by the nearest ViewModelStoreOwner, so recompositions
    // reuse the same view model and its state.
    val vm: FeedViewModel = viewModel(factory = FeedViewModel.factory(app))
    val state by vm.state.collectAsState()
    // Until the prefs flow emits, prefs is the UserPrefs() default, so a list tap made before the
    // first emission uses the default openInExternalBrowser value.
    val prefs by app.prefs.flow.collectAsState(initial = UserPrefs())
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val snackbarHost = remember { SnackbarHostState() }
    // Search visibility and text are kept here with remember; the view model learns of them only
    // through setSearch and clearSearch.
    var showSearch by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }

    // Ask for notification permission when the screen is first composed.
    LaunchedEffect(Unit) { requestPostNotifications() }

    // Open the initial article link, if one was given.
    LaunchedEffect(initialArticleLink) {
        // Keyed on the link, so a new link reopens, but recomposition with the same link does not.
        // The stored prefs are awaited here, so the UserPrefs() default never decides the browser.
        initialArticleLink?.let { openArticleLink(context, it, app.prefs.flow.first().openInExternalBrowser) }
    }

    // Keyed on the message, so a new error restarts the effect. showSnackbar suspends until the
    // snackbar is dismissed or times out, and only then is the error cleared. If the message
    // changes while one is showing, the old coroutine is cancelled before dismissError runs and
    // the new message is shown instead.
    LaunchedEffect(state.errorMessage) {
        state.errorMessage?.let {
            snackbarHost.showSnackbar(it)
            vm.dismissError()
        }
    }

    // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
    // step; index 6 gives true and index 5 gives false.
    val showScrollToTop by remember {
        derivedStateOf { listState.firstVisibleItemIndex > 5 }
    }

    Scaffold(
        topBar = {
            Column {
                CenterAlignedTopAppBar(
                    title = {
                        if (showSearch) {
                            // Each keystroke updates both the visible text and the view model's
                            // search, so the list follows the query as it is typed.
                            TextField(
                                value = searchQuery,
                                onValueChange = {
                                    searchQuery = it
                                    vm.setSearch(it)
                                },
                                placeholder = { Text("Xəbər, mənbə və ya link axtar") },
                                singleLine = true,
                                colors = TextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    focusedIndicatorColor = Color.Transparent,
                                    unfocusedIndicatorColor = Color.Transparent,
                                ),
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            Text("Xəbərlər", fontWeight = FontWeight.SemiBold)
                        }
                    },
                    navigationIcon = {
                        // The back arrow is shown only while searching, to close the search.
                        if (showSearch) {
                            // Closing the search resets the local text and the view model search
                            // together, so reopening starts from an empty field and the unfiltered
                            // feed.
                            IconButton(onClick = { showSearch = false; searchQuery = ""; vm.clearSearch() }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Bağla")
                            }
                        }
                    },
                    actions = {
                        if (!showSearch) {
                            IconButton(onClick = { showSearch = true }) {
                                Icon(Icons.Filled.Search, contentDescription = "Axtar")
                            }
                        }
                        IconButton(onClick = { vm.refresh() }) {
                            Icon(Icons.Filled.Refresh, contentDescription = "Yenilə")
                        }
                        IconButton(onClick = onOpenSettings) {
                            Icon(Icons.Filled.Settings, contentDescription = "Ayarlar")
                        }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
                )
                // The category row and its divider are hidden while searching and come back when
                // the search is closed.
                if (!showSearch) {
                    CategoryRow(
                        categories = state.categories,
                        selected = state.filter,
                        onSelect = vm::setFilter,
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHost, snackbar = { Snackbar(it) }) },
        floatingActionButton = {
            AnimatedVisibility(
                visible = state.newCountSinceOpen > 0 || showScrollToTop,
                enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
                exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
            ) {
                // The count is read at composition and drives both the label and the tap. With 3
                // new articles the label is "Yeni xəbərlər · 3", and a tap scrolls to the top and
                // then refreshes. With 0 new articles the button shows only while scrolled past
                // index 5, and a tap just scrolls up.
                val targetBadge = state.newCountSinceOpen
                ExtendedFloatingActionButton(
                    onClick = {
                        scope.launch {
                            // scrollToItem is a suspend call, so it runs in the composition-scoped
                            // coroutine; it jumps without animation, and the refresh starts only
                            // after the jump.
                            listState.scrollToItem(0)
                            if (targetBadge > 0) vm.refresh()
                        }
                    },
                    icon = { Icon(Icons.Filled.ArrowUpward, contentDescription = null) },
                    text = {
                        Text(
                            if (targetBadge > 0) "Yeni xəbərlər · $targetBadge"
                            else "Yuxarı"
                        )
                    },
                )
            }
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = { vm.refresh() },
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            // The empty message appears only when not refreshing, so a refresh of an empty feed
            // shows the pull indicator over an empty list rather than the message.
            if (state.articles.isEmpty() && !state.isRefreshing) {
                EmptyState(state.filter, onRefresh = { vm.refresh() })
            } else {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(vertical = 8.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Keying by id keeps each card's identity across inserts and reorders;
                    // LazyColumn requires these keys to be unique among the items.
                    items(state.articles, key = { it.id }) { article ->
                        ArticleCard(
                            article = article,
                            onClick = {
                                vm.markRead(article)
                                openArticleLink(context, article.link, prefs.openInExternalBrowser)
                            },
                            onToggleBookmark = { vm.toggleBookmark(article) },
                            onShare = { shareArticle(context, article) },
                        )
                    }
                    // This footer item is always present: it shows a small spinner while isLoading
                    // is true and otherwise just leaves 16dp of padded space below the last card.
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (state.isLoading) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The title depends on the filter: a Bookmarks filter and a Search filter each get their own
 * message, and every other filter gets the generic "not loaded" text. The pull-to-refresh hint is
 * the same in all cases.
 */
@Composable
private fun EmptyState(filter: FilterMode, onRefresh: () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = when (filter) {
                    is FilterMode.Bookmarks -> "Saxlanmış xəbər yoxdur"
                    is FilterMode.Search -> "Nəticə tapılmadı"
                    else -> "Xəbər yüklənməyib"
                },
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Aşağı çəkərək yeniləyin",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Errors from either launch path are swallowed by runCatching, so a link that no app can handle
 * opens nothing and shows no error.
 */
private fun openArticleLink(context: Context, link: String, useExternal: Boolean) {
    val uri = Uri.parse(link)
    if (useExternal) {
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the context is not an
            // Activity.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    } else {
        runCatching {
            // The Custom Tab shows the page title in its toolbar instead of only the URL.
            CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
                .launchUrl(context, uri)
        }
    }
}

/**
 * The shared text puts the article title on the first line and its link on the second, and the
 * title is also sent as the subject. Unlike openArticleLink, startActivity is not wrapped in
 * runCatching here.
 */
private fun shareArticle(context: Context, article: Article) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, article.title)
        putExtra(Intent.EXTRA_TEXT, "${article.title}\n${article.link}")
    }
    context.startActivity(Intent.createChooser(intent, "Paylaş").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
