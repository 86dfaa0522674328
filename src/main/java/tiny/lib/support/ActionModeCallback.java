package tiny.lib.support;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * ActionMode.Callback whose four callbacks are replaceable functions, set from an init block at
 * construction.
 */
public final class ActionModeCallback implements android.support.v7.view.ActionMode.Callback {
  /**
   * The callback which handles clicks on MenuItems in the ActionMode.
   */
  private Function2<? super ActionMode, ? super MenuItem, Boolean> onItemClicked;

  /**
   * The callback called when the ActionMode is created.
   */
  private Function2<? super ActionMode, ? super Menu, Boolean> onCreate;

  /**
   * The callback called when the ActionMode is closed.
   */
  private Function1<? super ActionMode, Unit> onDestroy;

  /**
   * The callback that allows you to modify the ActionMode options before starting it.
   */
  private Function2<? super ActionMode, ? super Menu, Boolean> onPrepare;

  /**
   * Calls the function that handles clicking on one of the items in the ActionMode.
   * Calls [onItemClicked].
   */
  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    Intrinsics.checkParameterIsNotNull(mode, "mode");
    Intrinsics.checkParameterIsNotNull(item, "item");
    return ((Boolean)this.onItemClicked.invoke(mode, item)).booleanValue();
  }

  /**
   * Runs a function as the ActionMode is created, it changes its menu and returns a Boolean value
   * declaring if ActionMode should be displayed. Calls [onCreate].
   */
  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    Intrinsics.checkParameterIsNotNull(mode, "mode");
    Intrinsics.checkParameterIsNotNull(menu, "menu");
    return ((Boolean)this.onCreate.invoke(mode, menu)).booleanValue();
  }

  /**
   * Runs a function when the ActionMode is closed.
   */
  @Override
  public void onDestroyActionMode(ActionMode mode) {
    Intrinsics.checkParameterIsNotNull(mode, "mode");
    this.onDestroy.invoke(mode);
  }

  /**
   * Runs a function before the ActionMode menu is shown. Calls [onPrepare].
   */
  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    Intrinsics.checkParameterIsNotNull(mode, "mode");
    Intrinsics.checkParameterIsNotNull(menu, "menu");
    return ((Boolean)this.onPrepare.invoke(mode, menu)).booleanValue();
  }
  /**
   * Each setter throws on a null block, so a handler can be replaced but never cleared.
   */
  public final void setOnItemClicked(Function2<? super ActionMode, ? super MenuItem, Boolean> block) {
    Intrinsics.checkParameterIsNotNull(block, "block");
    this.onItemClicked = block;
  }

  public final void setOnCreate(Function2<? super ActionMode, ? super Menu, Boolean> block) {
    Intrinsics.checkParameterIsNotNull(block, "block");
    this.onCreate = block;
  }

  public final void setOnDestroy(Function1<? super ActionMode, Unit> block) {
    Intrinsics.checkParameterIsNotNull(block, "block");
    this.onDestroy = block;
  }

  public final void setOnPrepare(Function2<? super ActionMode, ? super Menu, Boolean> block) {
    Intrinsics.checkParameterIsNotNull(block, "block");
    this.onPrepare = block;
  }
  /**
   * Defaults are installed before init runs, so init may override any subset. Callbacks it leaves
   * alone return true or do nothing. The init block runs against a fully initialised callback.
   */
  public ActionModeCallback(Function1<? super ActionModeCallback, Unit> init) {
    Intrinsics.checkParameterIsNotNull(init, "init");
    this.onItemClicked = (Function2)DefaultItemClickHandler.INSTANCE;
    this.onCreate = (Function2)DefaultCreateHandler.INSTANCE;
    this.onDestroy = (Function1)DefaultDestroyHandler.INSTANCE;
    this.onPrepare = (Function2)DefaultPrepareHandler.INSTANCE;
    init.invoke(this);
  }

}
