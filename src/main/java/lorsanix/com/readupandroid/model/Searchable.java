/*
 * Wraps one search result of any kind with an int type tag, so results of different model classes
 * can sit in one collection. The type constants are single bits that can be OR'ed into a mask,
 * while each instance carries one tag. equals identifies two wrappers by tag plus the wrapped
 * object's id and never calls the wrapped objects' own equals.
 */
package lorsanix.com.readupandroid.model;

public class Searchable {

    /**
     * Each flag is a distinct power of two (1, 2, 4, 8), so TYPE_ALL is 1|2|4|8 = 15, and a mask m
     * includes a tag t when (m & t) != 0.
     */
    public static final int TYPE_USER = 1;
    public static final int TYPE_STORY = 1<<1;
    public static final int TYPE_READING_LIST = 1<<2;
    public static final int TYPE_CATEGORY = 1<<3;
    public static final int TYPE_ALL = TYPE_USER | TYPE_STORY | TYPE_READING_LIST | TYPE_CATEGORY;

    private int type;
    private Object result;

    public Searchable(int type, Object result) {
        this.type = type;
        this.result = result;
    }

    public int getType() {
        return type;
    }

    public Object getResult() {
        return result;
    }

    /**
     * Equal only when the tags match, both results are the class that tag names, and both ids are
     * non-null and equal ignoring case; for example, story ids "s1" and "S1" match. A null id or a
     * result of another class gives false. So does a tag that is not exactly one flag, such as
     * TYPE_ALL, which falls to default, even when an instance is compared with itself.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Searchable) {
            Searchable other = (Searchable) o;
            if (other.type == this.type) {
                switch (this.type) {
                    case TYPE_CATEGORY:
                        if (this.result instanceof Category && other.result instanceof Category) {
                            Category cat1 = (Category) this.result;
                            Category cat2 = (Category) other.result;
                            if (cat1.getId() != null &&
                                    cat2.getId() != null &&
                                    cat1.getId().equalsIgnoreCase(cat2.getId())) {
                                return true;
                            }
                        }
                        break;
                    case TYPE_READING_LIST:
                        if (this.result instanceof ReadingList && other.result instanceof ReadingList) {
                            ReadingList reading1 = (ReadingList) this.result;
                            ReadingList reading2 = (ReadingList) other.result;
                            if (reading1.getId() != null &&
                                    reading2.getId() != null &&
                                    reading1.getId().equalsIgnoreCase(reading2.getId())) {
                                return true;
                            }
                        }
                        break;
                    case TYPE_STORY:
                        if (this.result instanceof Story && other.result instanceof Story) {
                            Story story1 = (Story) this.result;
                            Story story2 = (Story) other.result;
                            if (story1.getId() != null &&
                                    story2.getId() != null &&
                                    story1.getId().equalsIgnoreCase(story2.getId())) {
                                return true;
                            }
                        }
                        break;
                    case TYPE_USER:
                        if (this.result instanceof User && other.result instanceof User) {
                            User user1 = (User) this.result;
                            User user2 = (User) other.result;
                            if (user1.getId() != null &&
                                    user2.getId() != null &&
                                    user1.getId().equalsIgnoreCase(user2.getId())) {
                                return true;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }
}
