/*
 * Narrows a list of stories to those matching the active Filter. filterStories runs nine per-facet
 * predicates on each story and keeps the story only when all of them return true. Each predicate
 * returns true when its facet has no selected values. Otherwise it returns true if any selected
 * value equals the story's value ignoring case, giving OR within a facet and AND across facets.
 * Input order is preserved in the result.
 */
package lorsanix.com.readupandroid.ui.adapter.helpers;

import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.model.Category;
import lorsanix.com.readupandroid.model.Filter;
import lorsanix.com.readupandroid.model.Genre;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.Tag;

public class FilterStoriesHelper {

    /**
     * Only static methods are used, so instantiation is blocked.
     */
    private FilterStoriesHelper() {
        // empty constructor
    }

    /**
     * Filters the stories using the applied filters.
     */
    public static List<Story> filterStories(Filter activeFilters, List<Story> storyList) {
        // Always a new list, empty when storyList is null or empty. activeFilters must not be
        // null, because every predicate calls its getters without a check.
        List<Story> filteredStories = new ArrayList<>();
        if (storyList != null && !storyList.isEmpty()) {
            boolean[] validStory;
            boolean filterValue;
            // the story needs to match at least one option of each filter section to be considered as a valid result for user
            for (Story story : storyList) {
                // One slot per facet, in the same order as the title indexes used by
                // FilterOptionsHelper.getOptions: authors, categories, subcategories, languages,
                // ratings, genres, characters, tags, status.
                validStory = new boolean[9];
                for (int i = 0; i < 9; i++) {
                    validStory[i] = true;
                }

                validStory[0] = filterAuthors(story, activeFilters);
                validStory[1] = filterCategories(story, activeFilters);
                validStory[2] = filterSubcategories(story, activeFilters);
                validStory[3] = filterLanguages(story, activeFilters);
                validStory[4] = filterRatings(story, activeFilters);
                validStory[5] = filterGenres(story, activeFilters);
                validStory[6] = filterCharacters(story, activeFilters);
                validStory[7] = filterTags(story, activeFilters);
                validStory[8] = filterStatus(story, activeFilters);

                // check if story is inside filter options
                filterValue = true;
                // Computes the AND of all nine results; once a false is seen, filterValue stays
                // false. For example, nine values that are true except for ratings give false, and
                // the story is dropped.
                for (boolean value : validStory) {
                    if (filterValue && value) {
                        filterValue = true;
                    } else {
                        filterValue = false;
                    }
                }

                // A story already in the result, as judged by contains, is not added again.
                if (filterValue && !filteredStories.contains(story)) {
                    filteredStories.add(story);
                }
            }
        }

        return filteredStories;
    }

    /**
     * Matches either the fan-fiction author or the account username, ignoring case. Selecting
     * ["alice"] keeps a story whose username is "Alice". A story with neither name fails whenever
     * any author is selected.
     */
    private static boolean filterAuthors(Story story, Filter activeFilters) {
        boolean filterValue = true;
        if (activeFilters.getAuthors() != null && activeFilters.getAuthors().length > 0) {
            // get if story should be included within filter options
            filterValue = false;
            for (String option : activeFilters.getAuthors()) {
                if ((story.getFanFictionAuthor() != null && story.getFanFictionAuthor().equalsIgnoreCase(option)) ||
                        (story.getAuthor() != null && story.getAuthor().getUsername() != null && story.getAuthor().getUsername().equalsIgnoreCase(option))) {
                    filterValue = true;
                    break;
                }
            }
        }

        return filterValue;
    }

    /**
     * A story with a null locale fails whenever any language is selected. Ratings and status below
     * follow the same single-value rule.
     */
    private static boolean filterLanguages(Story story, Filter activeFilters) {
        boolean filterValue = true;
        if (activeFilters.getLanguages() != null && activeFilters.getLanguages().length > 0) {
            // get if story should be included within filter options
            filterValue = false;
            for (String option : activeFilters.getLanguages()) {
                if (story.getLocale() != null && story.getLocale().equalsIgnoreCase(option)) {
                    filterValue = true;
                    break;
                }
            }
        }

        return filterValue;
    }

    private static boolean filterRatings(Story story, Filter activeFilters) {
        boolean filterValue = true;
        if (activeFilters.getRatings() != null && activeFilters.getRatings().length > 0) {
            // get if story should be included within filter options
            filterValue = false;
            for (String option : activeFilters.getRatings()) {
                if (story.getRating() != null && story.getRating().equalsIgnoreCase(option)) {
                    filterValue = true;
                    break;
                }
            }
        }

        return filterValue;
    }

    /**
     * Only top-level categories (no parent) can satisfy this facet. A subcategory with a selected
     * title does not match here; it is handled by filterSubcategories.
     */
    private static boolean filterCategories(Story story, Filter activeFilters) {
        boolean filterValue = true;
        if (activeFilters.getCategories() != null && activeFilters.getCategories().length > 0) {
            // get if story should be included within filter options
            filterValue = false;
            for (String option : activeFilters.getCategories()) {
                if (story.getCategories() != null && !story.getCategories().isEmpty()) {
                    for (Category category : story.getCategories()) {
                        if (category.getTitle() != null && category.getTitle().equalsIgnoreCase(option) && category.getParentCategory() == null) {
                            filterValue = true;
                            break;
                        }
                    }

                    // The inner break only leaves the category loop, so this second break stops
                    // checking the remaining selected options once a match is found.
                    if (filterValue) {
                        break;
                    }
                }
            }
        }

        return filterValue;
    }

    /**
     * Mirror of filterCategories that accepts only categories with a parent. Selecting a
     * subcategory title therefore never keeps a story through its top-level category of the same
     * name.
     */
    private static boolean filterSubcategories(Story story, Filter activeFilters) {
        boolean filterValue = true;
        if (activeFilters.getSubcategories() != null && activeFilters.getSubcategories().length > 0) {
            // get if story should be included within filter options
            filterValue = false;
            for (String option : activeFilters.getSubcategories()) {
                if (story.getCategories() != null && !story.getCategories().isEmpty()) {
                    for (Category category : story.getCategories()) {
                        if (category.getTitle() != null && category.getTitle().equalsIgnoreCase(option) && category.getParentCategory() != null) {
                            filterValue = true;
                            break;
                        }
                    }

                    if (filterValue) {
                        break;
                    }
                }
            }
        }

        return filterValue;
    }

    /**
     * A story with no genres fails when any genre is selected, because filterValue stays false.
     * Characters and tags below behave the same way.
     */
    private static boolean filterGenres(Story story, Filter activeFilters) {
        boolean filterValue = true;
        if (activeFilters.getGenres() != null && activeFilters.getGenres().length > 0) {
            // get if story should be included within filter options
            filterValue = false;
            for (String option : activeFilters.getGenres()) {
                if (story.getGenres() != null && !story.getGenres().isEmpty()) {
                    for (Genre genre : story.getGenres()) {
                        if (genre.getName() != null && genre.getName().equalsIgnoreCase(option)) {
                            filterValue = true;
                            break;
                        }
                    }

                    if (filterValue) {
                        break;
                    }
                }
            }
        }

        return filterValue;
    }

    /**
     * Compares character names ignoring case. The nested loops exit as soon as one selected name
     * matches any character of the story.
     */
    private static boolean filterCharacters(Story story, Filter activeFilters) {
        boolean filterValue = true;
        if (activeFilters.getCharacters() != null && activeFilters.getCharacters().length > 0) {
            // get if story should be included within filter options
            filterValue = false;
            for (String option : activeFilters.getCharacters()) {
                if (story.getCharacters() != null && !story.getCharacters().isEmpty()) {
                    for (lorsanix.com.readupandroid.model.Character character : story.getCharacters()) {
                        if (character.getName() != null && character.getName().equalsIgnoreCase(option)) {
                            filterValue = true;
                            break;
                        }
                    }

                    if (filterValue) {
                        break;
                    }
                }
            }
        }

        return filterValue;
    }

    /**
     * Compares tag values ignoring case. Tags with a null value never match.
     */
    private static boolean filterTags(Story story, Filter activeFilters) {
        boolean filterValue = true;
        if (activeFilters.getTags() != null && activeFilters.getTags().length > 0) {
            // get if story should be included within filter options
            filterValue = false;
            for (String option : activeFilters.getTags()) {
                if (story.getTags() != null && !story.getTags().isEmpty()) {
                    for (Tag tag : story.getTags()) {
                        if (tag.getValue() != null && tag.getValue().equalsIgnoreCase(option)) {
                            filterValue = true;
                            break;
                        }
                    }

                    if (filterValue) {
                        break;
                    }
                }
            }
        }

        return filterValue;
    }

    /**
     * Compares the single status of the story ignoring case. A null status fails whenever any
     * status is selected.
     */
    private static boolean filterStatus(Story story, Filter activeFilters) {
        boolean filterValue = true;
        if (activeFilters.getStatus() != null && activeFilters.getStatus().length > 0) {
            // get if story should be included within filter options
            filterValue = false;
            for (String option : activeFilters.getStatus()) {
                if (story.getStatus() != null && story.getStatus().equalsIgnoreCase(option)) {
                    filterValue = true;
                    break;
                }
            }
        }

        return filterValue;
    }

}
