/*
 * Exposes the stored user preferences as a StateFlow and turns each settings control into a
 * fire-and-forget DataStore write launched on viewModelScope. The state starts as a default
 * UserPrefs and is collected eagerly, so it keeps following stored changes for as long as the view
 * model lives. Setters return at once; a change is visible in state only after prefs.flow emits
 * it.
 */
package az.xeberler.reader.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import az.xeberler.reader.XeberlerApp
import az.xeberler.reader.data.PrefsRepository
import az.xeberler.reader.data.ThemeMode
import az.xeberler.reader.data.UserPrefs
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(private val prefs: PrefsRepository) : ViewModel() {

    val state: StateFlow<UserPrefs> = prefs.flow.stateIn(viewModelScope, SharingStarted.Eagerly, UserPrefs())

    fun setEnabled(v: Boolean) = write { prefs.setNotificationsEnabled(v) }
    fun setInterval(min: Int) = write { prefs.setSyncInterval(min) }
    fun setMaxNotifications(n: Int) = write { prefs.setMaxNotifications(n) }
    fun setQuietHours(enabled: Boolean, start: Int, end: Int) = write { prefs.setQuietHours(enabled, start, end) }
    fun setTheme(t: ThemeMode) = write { prefs.setTheme(t) }
    fun setAutoSync(v: Boolean) = write { prefs.setAutoSync(v) }
    fun clearCategoryFilter() = write { prefs.setCategories(emptySet()) }

    fun toggleCategoryFilter(cat: String) = write {
        // The current set is read from storage rather than from state, then written back with the
        // category flipped. For example, "İdman" toggled in {İdman, Siyasət} leaves {Siyasət}.
        val current = prefs.flow.first().notifyOnlyCategories
        prefs.setCategories(if (cat in current) current - cat else current + cat)
    }

    /**
     * Each write runs in its own coroutine tied to the view model's lifetime.
     */
    private fun write(block: suspend () -> Unit) {
        viewModelScope.launch { block() }
    }

    companion object {
        fun factory(app: XeberlerApp): ViewModelProvider.Factory = viewModelFactory {
            initializer { SettingsViewModel(app.prefs) }
        }
    }
}
