/*
 * Abstract activity base that adds nothing to ComponentHostActivity's callback dispatch.
 */
package tiny.lib.misc.app;

public abstract class BaseActivity extends ComponentHostActivity {

}
