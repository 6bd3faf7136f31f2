/*
 * Builds the feature-selection step of the Ktor project wizard: a search field and an
 * added-features counter above a two-card list, split against a details page. Card 0 lists all
 * features grouped by group, and card 1 shows search results filtered from the same list. Typing
 * in the field is debounced through an alarm and then switches between the cards via
 * showSearchPanel and hideSearchPanel. Both lists report selection to one shared listener, which
 * updates the details page only for the card being shown. createPanel must run before the other
 * public methods, because they dereference the fields it fills.
 */
package io.ktor.initializr.intellij.features

import com.intellij.ide.IdeBundle
import com.intellij.ide.plugins.MultiPanel
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.ide.plugins.newui.PluginSearchTextField
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.components.labels.LinkListener
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.Alarm
import com.intellij.util.BooleanFunction
import com.intellij.util.ui.JBUI
import io.ktor.initializr.api.KtorGeneratorWebAPI
import io.ktor.initializr.api.json.KtorFeatureSearchResult
import io.ktor.initializr.intellij.KtorModuleBuilder
import java.awt.BorderLayout
import java.io.IOException
import java.util.Locale
import java.util.function.Consumer
import java.util.logging.Logger
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.ScrollPaneConstants
import javax.swing.event.DocumentEvent

class KtorFeaturesStepPanel(
    private val builder: KtorModuleBuilder,
    private val generatorAPI: KtorGeneratorWebAPI,
    private val featureModelFactory: KtorFeatureModel.Factory,
    private val features: List<KtorFeatureSearchResult>
) {
    /**
     * Schedules the debounced search run; dispose releases it.
     */
    private val mySearchUpdateAlarm: Alarm = Alarm()
    private var myDetailsPage: KtorFeatureDetailsPageComponent? = null
    private var myCardPanel: MultiPanel? = null
    protected var mySearchTextField: PluginSearchTextField? = null
    private var mySearchPanel: KtorSearchResultPanel? = null
    private var myAddedFeaturesPanel: AddedFeaturesComponent? = null
    private var myFeaturesPanel: KtorFeaturesGroupComponentWithProgress? = null


    /**
     * Runs a search for a link's data when that data is a String, and ignores links with other
     * data.
     */
    val mySearchListener: LinkListener<Any> = LinkListener { _: LinkLabel<Any> ?, aLinkData: Any? ->
        if (aLinkData is String) {
            val query = aLinkData
            // Sets the text without firing the document listener, so no debounced search starts in
            // parallel with the direct one below.
            mySearchTextField!!.setTextIgnoreEvents(query)
            IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown {
                IdeFocusManager.getGlobalInstance().requestFocus(
                    mySearchTextField!!,
                    true
                )
            }
            // Marking the search panel empty makes showSearchPanel switch to card 1 and reset the
            // details page, even if results were already shown.
            mySearchPanel!!.setEmpty()
            showSearchPanel(query)
        }
    }

    /**
     * Maps the reporting panel to its card key (1 for search results, 0 for the main list) and
     * drops events from the card not currently selected.
     */
    private val mySelectionListener =
        Consumer { panel: KtorFeaturesGroupComponent ->
            val key = if (mySearchPanel!!.panel === panel) 1 else 0
            val selectionKey = myCardPanel!!.key as Int?
            if (selectionKey != key) {
                return@Consumer
            }
            // One selected feature is shown in detail; several give null with the multiple flag
            // set; none gives null with the flag false.
            val selection = panel.selection
            val size = selection.size
            myDetailsPage!!.showKtorFeature(
                if (size == 1) selection[0] else null,
                size > 1
            )
        }

    /**
     * Order matters here: the search field must exist before the search panel's controller is
     * built. The search panel must exist before card 0 is created, because that card wires its
     * handler into the search panel. The details page must exist before the first select, because
     * the selection listener dereferences it.
     */
    fun createPanel(): JPanel {
        createSearchTextField(100)
        myCardPanel = object : MultiPanel() {
            // Registers the Meta+Alt+F shortcut once the card panel is attached to a window; the
            // shortcut focuses the search field.
            override fun addNotify() {
                super.addNotify()
                KtorFeatureEventHandler.addGlobalAction(
                    mySearchTextField!!, CustomShortcutSet(
                        KeyStroke.getKeyStroke("meta alt F")
                    )
                ) {
                    IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown {
                        IdeFocusManager.getGlobalInstance().requestFocus(
                            mySearchTextField!!,
                            true
                        )
                    }
                }
            }

            // Builds each card on demand by key: 0 is the grouped feature list, 1 is the search
            // result scroll pane, and any other key is left to MultiPanel.
            override fun create(key: Int): JComponent {
                if (key == 0) {
                    return createKtorFeaturesPanel(mySelectionListener)
                }
                if (key == 1) {
                    return mySearchPanel!!.createVScrollPane()
                }
                return super.create(key)

            }
        }
        mySearchPanel = createSearchPanel(mySelectionListener)
        // The counter starts from the models already marked selected, and each model's select and
        // unselect callbacks move it up or down by one.
        val models = features.map { featureModelFactory.findOrCreate(it, features, generatorAPI) }
        val selectedAmount = models.count { it.selected }
        myAddedFeaturesPanel = AddedFeaturesComponent(selectedAmount, mySearchTextField!!)
        models.forEach { model ->
            model.onSelect { myAddedFeaturesPanel!!.addFeature() }
            model.onUnselect { myAddedFeaturesPanel!!.removeFeature() }
        }
        val topPanel = JPanel(BorderLayout())
        topPanel.add(mySearchTextField, BorderLayout.NORTH)
        topPanel.add(myAddedFeaturesPanel, BorderLayout.SOUTH)
        val listPanel = JPanel(BorderLayout())
        listPanel.add(topPanel, BorderLayout.NORTH)
        listPanel.add(myCardPanel)
        val splitter = OnePixelSplitter()
        splitter.firstComponent = listPanel
        myDetailsPage = createDetailsPanel(mySearchListener)
        splitter.secondComponent = (myDetailsPage)

        // Selecting card 0 makes create(0) build the main list.
        myCardPanel!!.select(0, true);
        return splitter
    }

    /**
     * flyDelay is the debounce delay in milliseconds that is passed to the alarm. With 100, typing
     * "jwt" quickly cancels the two earlier requests, so only one search runs, 100 ms after the
     * last key.
     */
    protected fun createSearchTextField(flyDelay: Int) {
        mySearchTextField = object : PluginSearchTextField() {
            override fun onFieldCleared() {
                hideSearchPanel()
            }

            override fun showCompletionPopup() {
                showSearchPopup()
            }
        }
        // Debounces search updates while the user is typing
        mySearchTextField!!.textEditor.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                // Text set through setTextIgnoreEvents starts no search.
                if (mySearchTextField!!.isSkipDocumentEvents) return
                mySearchUpdateAlarm.cancelAllRequests()
                mySearchUpdateAlarm.addRequest({
                    // Trimming means a whitespace-only query hides the results instead of
                    // searching.
                    val query = mySearchTextField!!.text.trim()
                    if (query.isEmpty()) {
                        hideSearchPanel()
                    } else {
                        showSearchPanel(query)
                    }
                }, flyDelay)
            }
        })
        mySearchTextField!!.border = JBUI.Borders.customLine(PluginManagerConfigurable.SEARCH_FIELD_BORDER_COLOR)
        val editor = mySearchTextField!!.textEditor
        editor.putClientProperty("JTextField.Search.Gap", JBUIScale.scale(6))
        editor.putClientProperty("JTextField.Search.GapEmptyText", JBUIScale.scale(-1))
        // The function returns true only while the field's text is empty.
        editor.putClientProperty(
            "StatusVisibleFunction",
            BooleanFunction<Any> { field: Any ->
                (field as JBTextField).text!!.isEmpty()
            }
        )
        editor.border = JBUI.Borders.empty(0, 6)
        editor.isOpaque = true
        editor.background = PluginManagerConfigurable.SEARCH_BG_COLOR
        // The empty-field hint reuses the plugin manager's message, drawn in gray.
        val text = IdeBundle.message("plugin.manager.options.command")
        val emptyText = mySearchTextField!!.textEditor.emptyText
        emptyText.appendText(text, SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, ListKtorFeatureComponent.GRAY_COLOR))
    }

    protected fun createDetailsPanel(searchListener: LinkListener<Any>): KtorFeatureDetailsPageComponent {
        // The details page starts on the first feature, so the features list must not be empty;
        // otherwise indexing throws.
        return KtorFeatureDetailsPageComponent(featureModelFactory.findOrCreate(features[0], features, generatorAPI), searchListener)
    }

    @Throws(IOException::class)
    private fun addGroup(groups: MutableList<KtorFeaturesGroup>, name: String, elements: List<KtorFeatureSearchResult>) {
        val group = KtorFeaturesGroup(name, elements.toMutableList())
        // Only groups that have elements are added.
        if (!group.elements.isEmpty()) {
            groups.add(group)
        }
    }

    /**
     * Main list: features are grouped by their group field, and groups appear in order of their
     * first occurrence in features.
     */
    protected fun createKtorFeaturesPanel(selectionListener: Consumer<KtorFeaturesGroupComponent>): JComponent {
        val eventHandler = MultiSelectionKtorFeatureEventHandler()
        eventHandler.setSearchPanel(mySearchPanel)
        myFeaturesPanel = KtorFeaturesGroupComponentWithProgress(
            KtorFeatureListLayout(),
            eventHandler,
            { feature ->
                val featureModel = featureModelFactory.findOrCreate(feature, features, generatorAPI)

                ListKtorFeatureComponent(featureModel, builder)
            }
        )
        myFeaturesPanel!!.setSelectionListener(selectionListener)

        val groups: MutableList<KtorFeaturesGroup> = mutableListOf()
        try {
            val result = features.groupBy { it.group }
            for ((group, featuresList) in result) {
                addGroup(groups, group, featuresList)
            }
        } catch (e: IOException) {
            LOG.info(e.message)
        } finally {
            for (group in groups) {
                myFeaturesPanel!!.addGroup(group)
            }
            myFeaturesPanel!!.doLayout()
            myFeaturesPanel!!.initialSelection()
            myFeaturesPanel!!.stopLoading()
        }
        val pane =
            JBScrollPane(myFeaturesPanel!!, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
        pane.border = JBUI.Borders.empty()
        // The search controller is given the main list's event handler.
        mySearchPanel!!.controller!!.setEventHandler(myFeaturesPanel!!.myEventHandler)
        return pane
    }

    /**
     * Replays the main list's current selection to the listener, so the details page matches card
     * 0 again after leaving search.
     */
    protected fun updateMainSelection(selectionListener: Consumer<in KtorFeaturesGroupComponent>) {
        selectionListener.accept(myFeaturesPanel!!)
    }

    protected fun createSearchPanel(selectionListener: Consumer<KtorFeaturesGroupComponent>): KtorSearchResultPanel? {
        val searchController = object : KtorSearchUpDownPopupController(mySearchTextField!!) {}
        val eventHandler = MultiSelectionKtorFeatureEventHandler()
        searchController.setSearchResultEventHandler(eventHandler)
        val panel = KtorFeaturesGroupComponentWithProgress(
            KtorFeatureListLayout(),
            eventHandler,
            { feature ->
                val featureModel = featureModelFactory.findOrCreate(feature, features, generatorAPI)

                ListKtorFeatureComponent(featureModel, builder)
            }
        )
        panel.setSelectionListener(selectionListener)
        mySearchPanel = object : KtorSearchResultPanel(searchController, panel) {
            // Features matching any query word, the most matching ones first
            override fun handleQuery(query: String, result: KtorFeaturesGroup) {
                // Splitting on single spaces leaves empty pieces for repeated spaces, so they are
                // filtered. For example, "auth  jwt" becomes [auth, jwt].
                val words = query.split(" ").filter { it.isNotEmpty() }
                result.elements.addAll(
                    features
                        .filter { feature -> words.any { featureContainsWord(feature, it) } }
                        .sortedByDescending { countWordsOccurrences(words, "${it.name} ${it.shortDescription}") }
                )
            }
        }
        eventHandler.setSearchPanel(mySearchPanel)
        return mySearchPanel
    }

    /**
     * Sums, over all query words, how many tokens of text equal each word.
     */
    private fun countWordsOccurrences(words: List<String>, text: String): Int {
        var total = 0
        for (word in words) {
            total += countWordOccurrences(word, text)
        }
        return total
    }

    /**
     * Lowercases with the default locale and splits only on single spaces, so a token with
     * trailing punctuation, such as "jwt,", does not count.
     */
    private fun countWordOccurrences(word: String, text: String): Int {
        val words = text.lowercase(Locale.getDefault()).split(" ")
        return words.count { it == word.lowercase(Locale.getDefault()) }
    }

    private fun featureNameContainsWord(feature: KtorFeatureSearchResult, word: String): Boolean {
        return feature.name.lowercase(Locale.getDefault()).contains(word.lowercase(Locale.getDefault()))
    }

    private fun featureDescriptionContainsWord(feature: KtorFeatureSearchResult, word: String): Boolean {
        return feature.shortDescription.lowercase(Locale.getDefault()).contains(word.lowercase(Locale.getDefault()))
    }

    /**
     * True when either the name or the short description contains the word, ignoring case.
     */
    private fun featureContainsWord(feature: KtorFeatureSearchResult, word: String): Boolean {
        return featureNameContainsWord(feature, word) || featureDescriptionContainsWord(feature, word)
    }

    /**
     * Returns null when there is no search panel, when it is empty, or when its query is empty;
     * otherwise it returns the current query.
     */
    fun getSearchQuery(): String? {
        val searchPanel = mySearchPanel
        if (searchPanel == null || searchPanel.isEmpty) {
            return null
        }
        val query = searchPanel.query
        return if (query.isEmpty()) null else query
    }

    /**
     * Sets the text without triggering the debounce, then shows or hides the results directly:
     * null hides them, and any other string searches.
     */
    fun setSearchQuery(query: String?) {
        mySearchTextField!!.setTextIgnoreEvents(query)
        mySearchTextField!!.requestFocus()
        if (query == null) {
            hideSearchPanel()
        } else {
            showSearchPanel(query)
        }
    }

    /**
     * Switches to card 1 and clears the details page only when the search panel is empty;
     * otherwise it just replaces the query. Each query shown is added to the field's history.
     */
    fun showSearchPanel(query: String) {
        if (mySearchPanel!!.isEmpty) {
            myCardPanel!!.select(1, true)
            myDetailsPage!!.showKtorFeature(null, false)
        }
        mySearchPanel!!.setQuery(query)
        mySearchTextField!!.addCurrentTextToHistory()
    }

    /**
     * Returning to card 0 resets the query and re-syncs the details page. The popup is hidden
     * whether or not results were showing.
     */
    fun hideSearchPanel() {
        if (!mySearchPanel!!.isEmpty) {
            myCardPanel!!.select(0, true)
            mySearchPanel!!.setQuery("")
            updateMainSelection(mySelectionListener)
        }
        val controller = mySearchPanel!!.controller
        controller?.hidePopup()
    }

    /**
     * A blank field opens the attributes popup; otherwise the controller's regular popup is shown.
     * Nothing happens without a controller.
     */
    private fun showSearchPopup() {
        val controller = mySearchPanel!!.controller
        if (controller != null) {
            if (StringUtil.isEmptyOrSpaces(mySearchTextField!!.text)) {
                controller.showAttributesPopup(null, 0)
            } else {
                controller.handleShowPopup()
            }
        }
    }

    /**
     * Hides the results first, then puts the text into the field without starting a search.
     */
    fun clearSearchPanel(query: String) {
        hideSearchPanel()
        mySearchTextField!!.setTextIgnoreEvents(query)
    }

    /**
     * Call when the panel is discarded; it disposes the debounce alarm.
     */
    fun dispose() {
        Disposer.dispose(mySearchUpdateAlarm)
    }

    companion object {
        val LOG: Logger = Logger.getLogger(KtorFeaturesStepPanel::class.qualifiedName)
    }
}
