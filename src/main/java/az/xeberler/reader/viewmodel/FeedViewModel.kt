/*
 * Turns the article repository's flows into one FeedState for the feed screen. A private filter
 * flow picks which repository query is observed, and flatMapLatest drops the previous query
 * whenever the filter changes. Separate collectors fill in the category list and a count of unread
 * articles added since a baseline, which refresh resets. On creation it runs one refresh if the
 * stored autoSync preference is on.
 */
package az.xeberler.reader.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import az.xeberler.reader.XeberlerApp
import az.xeberler.reader.data.Article
import az.xeberler.reader.data.ArticleRepository
import az.xeberler.reader.data.PrefsRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

sealed interface FilterMode {
    data object All : FilterMode
    data class Category(val name: String) : FilterMode
    data object Bookmarks : FilterMode
    data class Search(val query: String) : FilterMode
}

/**
 * isLoading starts true so the screen can show a first-load indicator until the first list
 * arrives.
 */
data class FeedState(
    val articles: List<Article> = emptyList(),
    val categories: List<String> = emptyList(),
    val filter: FilterMode = FilterMode.All,
    val isRefreshing: Boolean = false,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val newCountSinceOpen: Int = 0,
)

@OptIn(ExperimentalCoroutinesApi::class)
class FeedViewModel(
    private val repo: ArticleRepository,
    prefs: PrefsRepository,
) : ViewModel() {

    private val filter = MutableStateFlow<FilterMode>(FilterMode.All)
    private val _state = MutableStateFlow(FeedState())
    val state: StateFlow<FeedState> = _state.asStateFlow()

    /** The unread count when the feed opened or the last refresh finished. */
    private var unreadBaseline: Int? = null

    init {
        viewModelScope.launch {
            filter.flatMapLatest { mode ->
                _state.update { it.copy(filter = mode, isLoading = true) }
                when (mode) {
                    FilterMode.All -> repo.observeAll()
                    is FilterMode.Category -> repo.observeByCategory(mode.name)
                    FilterMode.Bookmarks -> repo.observeBookmarks()
                    // ArticleDao.search adds no wildcards: a word matches inside titles and descriptions.
                    is FilterMode.Search -> repo.search("%${mode.query}%")
                }
            }.collect { list -> _state.update { it.copy(articles = list, isLoading = false) } }
        }
        viewModelScope.launch {
            repo.observeCategories().collect { cats -> _state.update { it.copy(categories = cats) } }
        }
        viewModelScope.launch {
            repo.unreadCount().collect { n ->
                val base = unreadBaseline ?: n.also { unreadBaseline = it }
                _state.update { it.copy(newCountSinceOpen = (n - base).coerceAtLeast(0)) }
            }
        }
        // first() reads the preferences once, so switching autoSync later does not trigger a
        // refresh here.
        viewModelScope.launch { if (prefs.flow.first().autoSync) refresh() }
    }

    fun setFilter(mode: FilterMode) { filter.value = mode }
    fun setSearch(q: String) = setFilter(FilterMode.Search(q))
    fun clearSearch() = setFilter(FilterMode.All)
    fun dismissError() = _state.update { it.copy(errorMessage = null) }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(isRefreshing = true) }
            val result = repo.refresh()
            // The baseline is taken after the stored articles change, so articles fetched by this
            // refresh are not counted as new. This happens on failure as well as success.
            unreadBaseline = repo.unreadCount().first()
            _state.update {
                it.copy(
                    isRefreshing = false,
                    newCountSinceOpen = 0,
                    errorMessage = result.exceptionOrNull()?.let { e -> "Yeniləmə alınmadı: ${e.message ?: e.javaClass.simpleName}" },
                )
            }
        }
    }

    fun markRead(article: Article) { viewModelScope.launch { repo.markRead(article.id) } }
    fun toggleBookmark(article: Article) {
        // The new value is the negation of the snapshot the caller passed in, not of the stored
        // row.
        viewModelScope.launch { repo.toggleBookmark(article.id, !article.isBookmarked) }
    }

    companion object {
        /**
         * The factory uses the application's shared repo and prefs, and reads no saved state.
         */
        fun factory(app: XeberlerApp): ViewModelProvider.Factory = viewModelFactory {
            initializer { FeedViewModel(app.repo, app.prefs) }
        }
    }
}
