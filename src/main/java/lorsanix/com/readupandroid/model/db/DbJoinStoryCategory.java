/*
 * Links stories and categories many-to-many: each JoinStoryCategory row references one DbStory and
 * one DbCategory, so a story in three categories has three rows.
 */
package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "JoinStoryCategory")
public class DbJoinStoryCategory extends Model {
    /**
     * Only the story side cascades: deleting a story removes its links.
     */
    @Column(name = "story", onDelete = Column.ForeignKeyAction.CASCADE)
    private DbStory story;

    /**
     * No delete action declared, so deleting a category does not remove its link rows.
     */
    @Column(name = "category")
    private DbCategory category;

    public DbJoinStoryCategory() { }

    public DbJoinStoryCategory(DbStory story, DbCategory category) {
        this.story = story;
        this.category = category;
    }

    public DbStory getStory() {
        return story;
    }

    public void setStory(DbStory story) {
        this.story = story;
    }

    public DbCategory getCategory() {
        return category;
    }

    public void setCategory(DbCategory category) {
        this.category = category;
    }
}
