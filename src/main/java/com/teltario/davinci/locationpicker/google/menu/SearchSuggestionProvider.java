package com.teltario.davinci.locationpicker.google.menu;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent-suggestions history that MenuBox writes the searched queries and picked addresses
 * into, and that the search view offers back.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public SearchSuggestionProvider() {
        setupSuggestions("com.teltario.davinci.locationpicker", DATABASE_MODE_QUERIES);
    }
}
