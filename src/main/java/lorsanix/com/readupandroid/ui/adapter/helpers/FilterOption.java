package lorsanix.com.readupandroid.ui.adapter.helpers;

/**
 * One choice of a filter section: its text and whether it is checked.
 */
public class FilterOption {

    private String value;
    private boolean isChecked;

    public FilterOption(String value, boolean isChecked) {
        this.value = value;
        this.isChecked = isChecked;
    }

    public String getValue() {
        return value;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean checked) {
        isChecked = checked;
    }
}
