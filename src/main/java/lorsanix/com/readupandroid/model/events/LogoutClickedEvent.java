/*
 * Empty class with no fields or methods beyond the default constructor.
 */
package lorsanix.com.readupandroid.model.events;

public class LogoutClickedEvent {

}
