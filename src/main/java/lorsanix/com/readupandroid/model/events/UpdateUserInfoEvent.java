/*
 * Empty class with no fields; instances hold no data.
 */
package lorsanix.com.readupandroid.model.events;

public class UpdateUserInfoEvent {
}
