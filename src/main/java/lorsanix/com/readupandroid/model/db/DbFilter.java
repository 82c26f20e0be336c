package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * DbFilter class.
 * Adds support for storing named filter presets in db.
 */
@Table(name = "Filters")
public class DbFilter extends Model {
    /**
     * Not unique in the table: AddFilterFragment refuses a name already stored before saving.
     */
    @Column(name = "name")
    private String name;

    /**
     * The whole Filter as Gson JSON.
     */
    @Column(name = "filter")
    private String filter;

    public DbFilter() { }

    public DbFilter(String name, String filter) {
        this.name = name;
        this.filter = filter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
