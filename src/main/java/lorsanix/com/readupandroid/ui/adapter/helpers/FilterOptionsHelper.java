/*
 * Builds the filter sections offered to the user from a list of stories, and turns a chosen Filter
 * back into JSON request parameters. getOptions and getOnlineOptions each walk the stories once.
 * They collect the distinct values of each facet into string lists, then sort every non-empty list
 * and wrap it through parseOptions into FilterOption entries, placed under the title at a fixed
 * index of the passed title array. convertOptions goes the other way: it copies selected authors,
 * languages, ratings and statuses as strings, and maps selected category and genre titles to ids
 * by matching them against the lists read from DbUtils. A section is added only for a facet that
 * yielded values, so positions in the returned list need not match title indexes.
 */
package lorsanix.com.readupandroid.ui.adapter.helpers;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lorsanix.com.readupandroid.model.Category;
import lorsanix.com.readupandroid.model.Filter;
import lorsanix.com.readupandroid.model.Genre;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.Tag;
import lorsanix.com.readupandroid.ui.adapter.FilterAdapter;
import lorsanix.com.readupandroid.ui.adapter.OnlineFilterAdapter;
import lorsanix.com.readupandroid.util.Comparators;
import lorsanix.com.readupandroid.util.DbUtils;

/**
 * Categories can be nested.
 * When a category has a parent category it is considered as a subcategory.
 */
public class FilterOptionsHelper {


    /**
     * Only static methods are used, so instantiation is blocked.
     */
    private FilterOptionsHelper() {
        // empty constructor
    }

    /**
     * Title indexes used: 0 authors, 1 categories, 2 subcategories, 3 languages, 4 ratings, 5
     * genres, 6 characters, 7 tags, 8 status. Returns an empty list when there are no stories or
     * fewer than nine titles. Deduplication uses List.contains, so collecting costs grow with
     * stories times distinct values.
     */
    public static List<FilterAdapter.FilterSection> getOptions(String[] filterSectionsTitles, List<Story> stories) {
        List<FilterAdapter.FilterSection> filterSections = new ArrayList<>();

        // A length above 8 guarantees that every title index from 0 to 8 read below exists.
        if (stories != null && stories.size() > 0 &&
                filterSectionsTitles != null && filterSectionsTitles.length > 8) {

            List<String> authors = new ArrayList<>();
            List<String> categories = new ArrayList<>();
            List<String> subcategories = new ArrayList<>();
            List<String> languages = new ArrayList<>();
            List<String> ratings = new ArrayList<>();
            List<String> genres = new ArrayList<>();
            List<String> characters = new ArrayList<>();
            List<String> tags = new ArrayList<>();
            List<String> status = new ArrayList<>();

            String category;
            Category categoryModel;
            String subCategory;
            String rating;
            String locale;
            Genre genre;
            // Fully qualified so it does not resolve to java.lang.Character.
            lorsanix.com.readupandroid.model.Character character;
            Tag tag;
            for (int i = 0; i < stories.size(); i++) {

                Story story = stories.get(i);
                // get possible filter options from stories
                if (story.getAuthor() != null && story.getAuthor().getUsername() != null && !authors.contains(story.getAuthor().getUsername())) {
                    // Account usernames and fan-fiction author names share one list, so a name
                    // present in both forms appears once. Deduplication is exact and
                    // case-sensitive, while FilterStoriesHelper compares authors ignoring case.
                    authors.add(story.getAuthor().getUsername());
                }

                // An empty fan-fiction author name is skipped rather than offered as an option.
                if (story.getFanFictionAuthor() != null && !story.getFanFictionAuthor().isEmpty() && !authors.contains(story.getFanFictionAuthor())) {
                    authors.add(story.getFanFictionAuthor());
                }

                if (story.getCategories() != null && story.getCategories().size() > 0) {
                    for (int j = 0; j < story.getCategories().size(); j++) {
                        // Reset on every category so that a title kept from the previous iteration
                        // is not added to the list a second time.
                        category = null;
                        subCategory = null;
                        categoryModel = story.getCategories().get(j);
                        if (categoryModel != null && categoryModel.getTitle() != null) {
                            // A category with no parent goes to the category list and one with a
                            // parent goes to the subcategory list. The same title can therefore
                            // appear in both lists if it exists at both levels.
                            if (categoryModel.getParentCategory() == null) {
                                if (!categories.contains(categoryModel.getTitle())) {
                                    category = categoryModel.getTitle();
                                }
                            } else {
                                if (!subcategories.contains(categoryModel.getTitle())) {
                                    subCategory = categoryModel.getTitle();
                                }
                            }
                        }

                        if (category != null) {
                            categories.add(category);
                        }

                        if (subCategory != null) {
                            subcategories.add(subCategory);
                        }

                    }
                }

                if (story.getLocale() != null && !story.getLocale().isEmpty()) {
                    // Reset per story for the same reason as category above. Only non-empty
                    // locales reach this point.
                    locale = null;
                    if (!languages.contains(story.getLocale())) {
                        locale = story.getLocale();
                    }

                    if (locale != null) {
                        languages.add(locale);
                    }
                }
                if (story.getRating() != null && !story.getRating().isEmpty()) {
                    rating = null;
                    if (!ratings.contains(story.getRating())) {
                        rating = story.getRating();
                    }

                    if (rating != null) {
                        ratings.add(rating);
                    }
                }

                if (story.getGenres() != null && story.getGenres().size() > 0) {
                    for (int j = 0; j < story.getGenres().size(); j++) {
                        genre = story.getGenres().get(j);
                        // Null genres and genres without a name are skipped. Characters and tags
                        // below follow the same pattern, keyed on name and value respectively.
                        if (genre != null && genre.getName() != null) {
                            if (!genres.contains(genre.getName())) {
                                genres.add(genre.getName());
                            }
                        }
                    }
                }

                if (story.getCharacters() != null && story.getCharacters().size() > 0) {
                    for (int j = 0; j < story.getCharacters().size(); j++) {
                        character = story.getCharacters().get(j);
                        if (character != null && character.getName() != null) {
                            if (!characters.contains(character.getName())) {
                                characters.add(character.getName());
                            }
                        }
                    }
                }

                if (story.getTags() != null && !story.getTags().isEmpty()) {
                    for (int j = 0; j < story.getTags().size(); j++) {
                        tag = story.getTags().get(j);
                        if (tag != null && tag.getValue() != null) {
                            if (!tags.contains(tag.getValue())) {
                                tags.add(tag.getValue());
                            }
                        }
                    }
                }

                // Only a null status is skipped. Unlike locale and rating, an empty status string
                // is kept as a value.
                if (story.getStatus() != null && !status.contains(story.getStatus())) {
                    status.add(story.getStatus());
                }
            }

            // Sections are appended in the fixed title order, each list sorted with
            // Comparators.StringAlphaAsc, and each option created with false. A facet with no
            // values adds no section, so the authors section is not always first.
            if (authors.size() > 0) {
                Collections.sort(authors, Comparators.StringAlphaAsc);
                filterSections.add(
                        new FilterAdapter.FilterSection(
                                filterSectionsTitles[0],
                                parseOptions(authors),
                                false));
            }

            if (categories.size() > 0) {
                Collections.sort(categories, Comparators.StringAlphaAsc);
                filterSections.add(
                        new FilterAdapter.FilterSection(
                                filterSectionsTitles[1],
                                parseOptions(categories),
                                false));
            }

            if (subcategories.size() > 0) {
                Collections.sort(subcategories, Comparators.StringAlphaAsc);
                filterSections.add(
                        new FilterAdapter.FilterSection(
                                filterSectionsTitles[2],
                                parseOptions(subcategories),
                                false));
            }
            if (languages.size() > 0) {
                Collections.sort(languages, Comparators.StringAlphaAsc);
                filterSections.add(
                        new FilterAdapter.FilterSection(
                                filterSectionsTitles[3],
                                parseOptions(languages),
                                false));
            }

            if (ratings.size() > 0) {
                Collections.sort(ratings, Comparators.StringAlphaAsc);
                filterSections.add(
                        new FilterAdapter.FilterSection(
                                filterSectionsTitles[4],
                                parseOptions(ratings),
                                false));
            }

            if (genres.size() > 0) {
                Collections.sort(genres, Comparators.StringAlphaAsc);
                filterSections.add(
                        new FilterAdapter.FilterSection(
                                filterSectionsTitles[5],
                                parseOptions(genres),
                                false));
            }

            if (characters.size() > 0) {
                Collections.sort(characters, Comparators.StringAlphaAsc);
                filterSections.add(
                        new FilterAdapter.FilterSection(
                                filterSectionsTitles[6],
                                parseOptions(characters),
                                false));
            }

            if (tags.size() > 0) {
                Collections.sort(tags, Comparators.StringAlphaAsc);
                filterSections.add(
                        new FilterAdapter.FilterSection(
                                filterSectionsTitles[7],
                                parseOptions(tags),
                                false));
            }

            // The status section uses the last title index, 8, which the length check at the top
            // guarantees.
            if (status.size() > 0) {
                Collections.sort(status, Comparators.StringAlphaAsc);
                filterSections.add(
                        new FilterAdapter.FilterSection(
                                filterSectionsTitles[8],
                                parseOptions(status),
                                false));
            }
        }

        return filterSections;
    }

    /**
     * Title indexes used here: 0 authors, 1 categories, 2 languages, 3 ratings, 4 genres, 5
     * status, so six titles are needed. Authors come only from the fan-fiction author name, not
     * the account username. Each story contributes at most one category. Genres come from the
     * database rather than from the stories. There are no subcategory, character or tag sections.
     */
    public static List<OnlineFilterAdapter.FilterSection> getOnlineOptions(String[] filterSectionsTitles, List<Story> stories) {
        List<OnlineFilterAdapter.FilterSection> filterSections = new ArrayList<>();

        if (stories != null && stories.size() > 0 &&
                filterSectionsTitles != null && filterSectionsTitles.length > 5) {

            List<String> authors = new ArrayList<>();
            List<String> categories = new ArrayList<>();
            List<String> languages = new ArrayList<>();
            List<String> ratings = new ArrayList<>();
            List<String> genres = new ArrayList<>();
            List<String> status = new ArrayList<>();

            String category;
            String rating;
            String locale;
            Genre genre;
            for (int i = 0; i < stories.size(); i++) {

                Story story = stories.get(i);

                if (story.getFanFictionAuthor() != null && !story.getFanFictionAuthor().isEmpty() && !authors.contains(story.getFanFictionAuthor())) {
                    authors.add(story.getFanFictionAuthor());
                }

                if (story.getCategories() != null && story.getCategories().size() > 0) {
                    // prefer the first subcategory, otherwise the first category
                    Category categoryModel = story.getCategories().get(0);
                    // Picks the first category that has a parent, otherwise keeps the first one.
                    // For categories [Drama(top), Romance(sub), Horror(sub)] the chosen title is
                    // Romance. For [Drama(top)] it is Drama.
                    for (Category c : story.getCategories()) {
                        if (c.getParentCategory() != null) {
                            categoryModel = c;
                            break;
                        }
                    }

                    category = categoryModel.getTitle();
                    // TextUtils.isEmpty covers both a null and an empty title, so neither becomes
                    // an option.
                    if (!TextUtils.isEmpty(category)) {
                        if (!categories.contains(category)) {
                            categories.add(category);
                        }
                    }
                }

                if (story.getLocale() != null && !story.getLocale().isEmpty()) {
                    locale = null;
                    if (!languages.contains(story.getLocale())) {
                        locale = story.getLocale();
                    }

                    if (locale != null) {
                        languages.add(locale);
                    }
                }
                if (story.getRating() != null && !story.getRating().isEmpty()) {
                    rating = null;
                    if (!ratings.contains(story.getRating())) {
                        rating = story.getRating();
                    }

                    if (rating != null) {
                        ratings.add(rating);
                    }
                }

                // Every stored genre is added whatever the story holds, and the lookup is repeated
                // for each story. The genre section therefore lists all genres from DbUtils
                // whenever at least one story is passed. Duplicates across iterations are removed
                // by contains.
                List<Genre> genresDb = DbUtils.GenresAdapter.getAll();
                if (genresDb != null && genresDb.size() > 0) {
                    for (int j = 0; j < genresDb.size(); j++) {
                        genre = genresDb.get(j);
                        if (genre != null && genre.getName() != null) {
                            if (!genres.contains(genre.getName())) {
                                genres.add(genre.getName());
                            }
                        }
                    }
                }

                if (story.getStatus() != null && !status.contains(story.getStatus())) {
                    status.add(story.getStatus());
                }
            }

            if (authors.size() > 0) {
                Collections.sort(authors, Comparators.StringAlphaAsc);
                filterSections.add(
                        new OnlineFilterAdapter.FilterSection(
                                filterSectionsTitles[0],
                                parseOptions(authors),
                                false));
            }

            // Needs at least two distinct categories, unlike the other sections, which need one.
            // If every story resolves to the same category, no category section is shown.
            if (categories.size() > 1) {
                Collections.sort(categories, Comparators.StringAlphaAsc);
                filterSections.add(
                        new OnlineFilterAdapter.FilterSection(
                                filterSectionsTitles[1],
                                parseOptions(categories),
                                false));
            }

            if (languages.size() > 0) {
                Collections.sort(languages, Comparators.StringAlphaAsc);
                filterSections.add(
                        new OnlineFilterAdapter.FilterSection(
                                filterSectionsTitles[2],
                                parseOptions(languages),
                                false));
            }

            if (ratings.size() > 0) {
                Collections.sort(ratings, Comparators.StringAlphaAsc);
                filterSections.add(
                        new OnlineFilterAdapter.FilterSection(
                                filterSectionsTitles[3],
                                parseOptions(ratings),
                                false));
            }

            if (genres.size() > 0) {
                Collections.sort(genres, Comparators.StringAlphaAsc);
                filterSections.add(
                        new OnlineFilterAdapter.FilterSection(
                                filterSectionsTitles[4],
                                parseOptions(genres),
                                false));
            }

            if (status.size() > 0) {
                Collections.sort(status, Comparators.StringAlphaAsc);
                filterSections.add(
                        new OnlineFilterAdapter.FilterSection(
                                filterSectionsTitles[5],
                                parseOptions(status),
                                false));
            }
        }

        return filterSections;
    }

    /**
     * Converts plain strings into FilterOption entries in the same order, each built with false.
     * Returns null for a null or empty list, but both callers only pass non-empty lists, so
     * sections always receive a list.
     */
    private static List<FilterOption> parseOptions(List<String> options) {
        List<FilterOption> parsedOptions = null;
        if (options != null && !options.isEmpty()) {
            parsedOptions = new ArrayList<>();
            for (String option : options) {
                parsedOptions.add(
                        new FilterOption(
                                option,
                                false));
            }
        }

        return parsedOptions;
    }

    /**
     * Writes into parameters in place and adds a key only when its JSON array ends up non-empty.
     * filterObject must not be null, since its getters are called directly. Keys used are
     * "fanFictionAuthor[]", "category_id", "genres_id[]", "locale[]", "rating[]" and "status[]".
     * Subcategories, characters and tags are not converted.
     */
    public static void convertOptions(JsonObject parameters, Filter filterObject) {
        if (filterObject.getAuthors() != null && filterObject.getAuthors().length > 0) {
            JsonArray authors = new JsonArray();
            for (String author : filterObject.getAuthors()) {
                authors.add(new JsonPrimitive(author));
            }

            if (authors.size() > 0) {
                parameters.add("fanFictionAuthor[]", authors);
            }
        }

        // Read before checking whether any categories are selected. It is needed to turn selected
        // titles into ids.
        List<Category> categoriesFromDb = DbUtils.CategoriesAdapter.getAll();

        if (filterObject.getCategories() != null && categoriesFromDb != null) {
            JsonArray categories = new JsonArray();
            // Each selected title is compared with every stored category, case-sensitively via
            // equals. Every match adds that category's id, so a title stored twice (for example
            // once as a top-level category and once as a subcategory) yields two ids. For a
            // selection of ["Drama"] where the stored Drama has id 3, the array is [3].
            for (String category : filterObject.getCategories()) {
                for (Category categoryFromDb : categoriesFromDb) {
                    // Empty selected titles never match, and null stored entries are skipped.
                    if (categoryFromDb != null && !TextUtils.isEmpty(category) && category.equals(categoryFromDb.getTitle())) {
                        categories.add(new JsonPrimitive(categoryFromDb.getId()));
                    }
                }
            }

            if (categories.size() > 0) {
                parameters.add("category_id", categories);
            }
        }

        // Genre names are mapped to ids the same way as categories: case-sensitive name equality,
        // with one id per matching stored genre.
        List<Genre> genresFromDb = DbUtils.GenresAdapter.getAll();
        if (filterObject.getGenres() != null && genresFromDb != null) {
            JsonArray genres = new JsonArray();
            for (String genre : filterObject.getGenres()) {
                for (Genre genreFromDb : genresFromDb) {
                    if (genreFromDb != null && !TextUtils.isEmpty(genre) && genre.equals(genreFromDb.getName())) {
                        genres.add(new JsonPrimitive(genreFromDb.getId()));
                    }
                }
            }

            if (genres.size() > 0) {
                parameters.add("genres_id[]", genres);
            }
        }

        // Languages, ratings and statuses are sent as the selected strings themselves, with no
        // lookup. An empty selection array produces an empty JSON array, which the size check
        // keeps out of parameters.
        if (filterObject.getLanguages() != null) {
            JsonArray languages = new JsonArray();
            for (String language : filterObject.getLanguages()) {
                languages.add(new JsonPrimitive(language));
            }

            if (languages.size() > 0) {
                parameters.add("locale[]", languages);
            }
        }

        if (filterObject.getRatings() != null) {
            JsonArray ratings = new JsonArray();
            for (String rating : filterObject.getRatings()) {
                ratings.add(new JsonPrimitive(rating));
            }

            if (ratings.size() > 0) {
                parameters.add("rating[]", ratings);
            }
        }

        // Status is the last facet converted. If nothing of any kind was selected, parameters is
        // returned unchanged.
        if (filterObject.getStatus() != null) {
            JsonArray status = new JsonArray();
            for (String s : filterObject.getStatus()) {
                status.add(new JsonPrimitive(s));
            }

            if (status.size() > 0) {
                parameters.add("status[]", status);
            }
        }

    }

}
