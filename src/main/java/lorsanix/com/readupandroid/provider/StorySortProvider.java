/*
 * Sorts a list of stories in place by title, author, category, last read time, last update time or
 * word count, in either direction. A caller passes a Sort to sort(), which reads its numeric sort
 * type and ascending flag and hands the matching member of twelve static Comparator fields to
 * Collections.sort. The fields come in six pairs. Each pair extracts the same key from both
 * stories and differs only in operand order or in negating the result. Ties keep their input order
 * in both directions because Collections.sort is stable.
 */
package lorsanix.com.readupandroid.provider;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lorsanix.com.readupandroid.model.ReadPosition;
import lorsanix.com.readupandroid.model.Sort;
import lorsanix.com.readupandroid.model.Story;

public class StorySortProvider {

    /**
     * Missing titles are compared as the empty string, which sorts before any non-empty title, so
     * those stories lead an ascending list. A title counts as missing when the story is null, the
     * title is null or the title is empty. Case is ignored, so "apple" and "Apple" compare equal
     * and keep their input order.
     */
    public static Comparator<Story> TitleAscendingComparator= new Comparator<Story>() {

        public int compare(Story story1, Story story2) {
            String storyTitle1 = "";
            String storyTitle2 = "";

            if(story1 != null && story1.getTitle() != null && !story1.getTitle().isEmpty()){
                storyTitle1 = story1.getTitle();
            }
            if(story2 != null && story2.getTitle() != null && !story2.getTitle().equals("")) {
                storyTitle2 = story2.getTitle();
            }
            return storyTitle1.compareToIgnoreCase(storyTitle2);
        }

    };

    /**
     * Uses the same key extraction as the ascending comparator but compares story2 against story1,
     * which reverses the order, so untitled stories fall to the end of the list.
     */
    private static Comparator<Story> TitleDescendingComparator= new Comparator<Story>() {

        public int compare(Story story1, Story story2) {
            String storyTitle1 = "";
            String storyTitle2 = "";

            if(story1 != null && story1.getTitle() != null && !story1.getTitle().isEmpty()){
                storyTitle1 = story1.getTitle();
            }
            if(story2 != null && story2.getTitle() != null && !story2.getTitle().equals("")) {
                storyTitle2 = story2.getTitle();
            }
            // Swapped operands: for "b" and "a" this returns "a".compareToIgnoreCase("b"), a
            // negative number, so the "b" story is placed first.
            return storyTitle2.compareToIgnoreCase(storyTitle1);
        }
    };

    /**
     * Each story's key is chosen in this order: its fan-fiction author string when that is
     * non-empty, otherwise its linked author's username, otherwise the literal "Unknown".
     * "Unknown" is then sorted alphabetically among real names rather than at either end. Unlike
     * the title comparators, the stories themselves are dereferenced without a null check, so the
     * list must not contain null entries.
     */
    public static Comparator<Story> AuthorDescendingComparator= new Comparator<Story>() {

        public int compare(Story story1, Story story2) {
            String author1 = "Unknown";
            String author2 = "Unknown";

            // get username of author 1
            if (story1.getFanFictionAuthor() != null && !story1.getFanFictionAuthor().isEmpty()) {
                author1 = story1.getFanFictionAuthor();
            } else if(story1.getAuthor() != null && story1.getAuthor().getUsername() != null) {
                author1 = story1.getAuthor().getUsername();
            }

            // get username of author 2
            if (story2.getFanFictionAuthor() != null && !story2.getFanFictionAuthor().isEmpty()) {
                author2 = story2.getFanFictionAuthor();
            } else if(story2.getAuthor() != null && story2.getAuthor().getUsername() != null) {
                author2 = story2.getAuthor().getUsername();
            }

            // Z-to-A order: with author1 "amy" and author2 "Bob", "Bob".compareToIgnoreCase("amy")
            // is positive, so story1 ("amy") is placed after story2 ("Bob").
            return author2.compareToIgnoreCase(author1);
        }
    };
    /**
     * Same author key as the descending comparator, with operands in natural order for A-to-Z
     * sorting.
     */
    private static Comparator<Story> AuthorAscendingComparator= new Comparator<Story>() {

        public int compare(Story story1, Story story2) {
            String author1 = "Unknown";
            String author2 = "Unknown";

            // get username of author 1
            if (story1.getFanFictionAuthor() != null && !story1.getFanFictionAuthor().isEmpty()) {
                author1 = story1.getFanFictionAuthor();
            } else if(story1.getAuthor() != null && story1.getAuthor().getUsername() != null) {
                author1 = story1.getAuthor().getUsername();
            }

            // get username of author 2
            if (story2.getFanFictionAuthor() != null && !story2.getFanFictionAuthor().isEmpty()) {
                author2 = story2.getFanFictionAuthor();
            } else if(story2.getAuthor() != null && story2.getAuthor().getUsername() != null) {
                author2 = story2.getAuthor().getUsername();
            }

            return author1.compareToIgnoreCase(author2);
        }
    };


    /**
     * Keys only on the title of the first category in each story's list and ignores the other
     * categories. A null list, an empty list or a null first title becomes "Unknown", which sorts
     * alphabetically among the real titles.
     */
    public static Comparator<Story> CategoryDescendingComparator= new Comparator<Story>() {

        public int compare(Story story1, Story story2) {

            String category1 = "Unknown";
            String category2 = "Unknown";

            if(story1.getCategories() != null
                && !story1.getCategories().isEmpty()
                && story1.getCategories().get(0).getTitle() != null) {
                category1= story1.getCategories().get(0).getTitle();
            }

            if(story2.getCategories() != null
                && !story2.getCategories().isEmpty()
                && story2.getCategories().get(0).getTitle() != null) {
                category2 = story2.getCategories().get(0).getTitle();
            }

            // Comparing category2 against category1 reverses the order, giving Z-to-A.
            return category2.compareToIgnoreCase(category1);
        }
    };
    /**
     * Same first-category key as the descending comparator, compared in natural A-to-Z order.
     */
    private static Comparator<Story> CategoryAscendingComparator= new Comparator<Story>() {

        public int compare(Story story1, Story story2) {

            String category1 = "Unknown";
            String category2 = "Unknown";

            if(story1.getCategories() != null
                    && !story1.getCategories().isEmpty()
                    && story1.getCategories().get(0).getTitle() != null) {
                category1= story1.getCategories().get(0).getTitle();
            }

            if(story2.getCategories() != null
                    && !story2.getCategories().isEmpty()
                    && story2.getCategories().get(0).getTitle() != null) {
                category2 = story2.getCategories().get(0).getTitle();
            }

            return category1.compareToIgnoreCase(category2);
        }
    };

    /**
     * Negating the ascending result puts larger getUpdatedAt values first.
     */
    public static Comparator<Story> LastUpdatedDescendingComparator= new Comparator<Story>() {

        public int compare(Story story1, Story story2) {
            Long updated1 = story1.getUpdatedAt();
            Long updated2 = story2.getUpdatedAt();

            // if Story 2 is updated before Story 1, Story 1 should go further up on the list
            // -1 * 'positive number' = 'negative number, where a negative number indicates the sorting priority of story 1 over story 2
            return updated1.compareTo(updated2) * -1;
        }
    };
    public static Comparator<Story> LastUpdatedAscendingComparator= new Comparator<Story>() {

        public int compare(Story story1, Story story2) {
            Long updated1 = story1.getUpdatedAt();
            Long updated2 = story2.getUpdatedAt();

            // returns 'negative number' when story 1 was updated before story 2
            return updated1.compareTo(updated2);
        }
    };


    /**
     * A story without a read position gets -1 as its read time. In this descending order it
     * therefore sorts after every story whose getReadAt is zero or greater.
     */
    public static Comparator<Story> LastReadDescendingComparator= new Comparator<Story>() {

        public int compare(Story story1, Story story2) {
            Long readAt1 = -1l;
            Long readAt2 = -1l;

            ReadPosition rp1 = story1.getReadPosition();
            ReadPosition rp2 = story2.getReadPosition();
            if(rp1 != null) {readAt1 = rp1.getReadAt();}
            if(rp2 != null) {readAt2 = rp2.getReadAt();}

            // Example: readAt1 = 500 and readAt2 = -1 (unread) gives a positive compareTo, which
            // is negated to a negative number, so the read story comes first.
            return readAt1.compareTo(readAt2) * -1;
        }
    };
    /**
     * The -1 default for stories without a read position puts them ahead of every story read at
     * time zero or later.
     */
    public static Comparator<Story> LastReadAscendingComparator= new Comparator<Story>() {

        public int compare(Story story1, Story story2) {
            Long readAt1 = -1l;
            Long readAt2 = -1l;

            ReadPosition rp1 = story1.getReadPosition();
            ReadPosition rp2 = story2.getReadPosition();
            if(rp1 != null) {readAt1 = rp1.getReadAt();}
            if(rp2 != null) {readAt2 = rp2.getReadAt();}

            // returns 'negative number' when story 1 was read before story 2
            return readAt1.compareTo(readAt2);
        }
    };

    /**
     * Orders by word count, highest first.
     */
    public static Comparator<Story> WordsDescendingComparator= new Comparator<Story>() {

        public int compare(Story story1, Story story2) {
            Integer words1 = story1.getWordsCount();
            Integer words2 = story2.getWordsCount();

            // Example: 1200 words against 800 gives a positive compareTo, which is negated to a
            // negative number, so the 1200-word story comes first.
            return words1.compareTo(words2) * -1;
        }
    };
    /**
     * Compares the word counts in their natural order, smallest first.
     */
    public static Comparator<Story> WordsAscendingComparator= new Comparator<Story>() {

        public int compare(Story story1, Story story2) {
            Integer words1 = story1.getWordsCount();
            Integer words2 = story2.getWordsCount();

            // returns negative number if story 1 has fewer words than story 2
            return words1.compareTo(words2);
        }
    };

    /**
     * Sorts the caller's list in place, so the list must be modifiable because Collections.sort
     * writes back into it. Only sort type values 0 to 5 match a case; any other value falls
     * through the switch and leaves the list unchanged.
     */
    public static void sort(List<Story> stories, Sort sortOption) {

        // The mapping is 0 title, 1 author, 2 category, 3 last read, 4 last updated and 5 word
        // count. Note that 3 and 4 run in the opposite order to the comparator fields above.
        int sortType = sortOption.getSortType().getValue();

        switch (sortType) {
            case 0:
                if(sortOption.isAscending()) {
                    Collections.sort(stories, TitleAscendingComparator);
                }else{
                    Collections.sort(stories, TitleDescendingComparator);
                }
                break;

            case 1:
                if(sortOption.isAscending()) {
                    Collections.sort(stories, AuthorAscendingComparator);
                }else{
                    Collections.sort(stories, AuthorDescendingComparator);
                }
                break;

            case 2:
                if(sortOption.isAscending()) {
                    Collections.sort(stories, CategoryAscendingComparator);
                }else {
                    Collections.sort(stories, CategoryDescendingComparator);
                }
                break;

            case 3:
                if(sortOption.isAscending()) {
                    Collections.sort(stories, LastReadAscendingComparator);
                }else {
                    Collections.sort(stories, LastReadDescendingComparator);
                }
                break;

            case 4:
                if(sortOption.isAscending()){
                    Collections.sort(stories, LastUpdatedAscendingComparator);
                }else{
                    Collections.sort(stories, LastUpdatedDescendingComparator);
                }
                break;

            case 5:
                if(sortOption.isAscending()){
                    Collections.sort(stories, WordsAscendingComparator);
                }else {
                    Collections.sort(stories, WordsDescendingComparator);
                }
                break;


        }

    }
}
