/*
 * Declares one method that returns an int activity instance id.
 */
package tiny.lib.misc.app;

public interface ActivityInstanceProvider {
  int getActivityInstanceId();
}
