/*
 * Empty class with no fields; an instance carries only its type.
 */
package lorsanix.com.readupandroid.model.events;

public class FiltersChangedEvent {
}
