/*
 * Carries one int type code in a public mutable field.
 */
package lorsanix.com.readupandroid.model.events;

public class SeeMoreClickEvent {
    public int type;

    public SeeMoreClickEvent(int type) {
        this.type = type;
    }
}
