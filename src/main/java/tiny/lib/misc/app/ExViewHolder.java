/*
 * Binds item views to a holder object. The constructor stores the holder in the view's tag and
 * fills every field annotated with ViewField with the matching child view. getHolder reads the
 * holder back from that tag.
 */
package tiny.lib.misc.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import tiny.lib.log.Log2;
import tiny.lib.misc.a.ViewField;
import tiny.lib.misc.c.BaseViewHolder;
import tiny.lib.misc.utils.StringResolver;

public class ExViewHolder extends BaseViewHolder {

  private static final ConcurrentHashMap<Class<?>, Constructor<?>> constructorCache = new ConcurrentHashMap<>();

  private final Context context;
  @NonNull
  public final View itemView;

  public ExViewHolder(@NonNull View view) {
    super(view.getContext());
    context = view.getContext();
    itemView = view;
    view.setTag(this);
    initFields();
  }

  /**
   * Collects declared fields from the runtime class up through its superclasses, stopping before
   * ExViewHolder, so only subclass fields are scanned and a plain ExViewHolder yields none.
   */
  @NonNull
  private static List<Field> getAllFields(Class<?> clazz) {
    List<Field> fields = new ArrayList<>();
    while (clazz != ExViewHolder.class) {
      fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
      clazz = clazz.getSuperclass();
    }
    return fields;
  }


  @NonNull
  @SuppressWarnings("unchecked")
  public static <T extends ExViewHolder> T getHolder(@NonNull View item) {
    // Throws when the view has no tag; a tag of another type fails with ClassCastException where
    // the result is assigned.
    Object tag = item.getTag();
    if (tag == null)
      throw new NullPointerException("View does not have holder in tag");
    return (T) tag;
  }

  /**
   * Runs inside the base constructor, so an initializer on an annotated subclass field runs
   * afterwards and overwrites the injected view. A failed set is logged and that field keeps its
   * value.
   */
  private void initFields() {
    for (Field field : getAllFields(getClass())) {
      ViewField annotation = field.getAnnotation(ViewField.class);
      if (annotation != null) {
        int id = StringResolver.resolveId(context, annotation.id());
        View view = findView(id);

        try {
          field.setAccessible(true);
          field.set(this, view);
        } catch (Exception e) {
          Log2.error("ExViewHolder.initFields()", e);
        }
      }
    }
  }

  @Deprecated
  @NonNull
  public <T extends View> T findViewLegacy(int viewId) {
    //noinspection ConstantConditions
    return (T) itemView.findViewById(viewId);
  }

  @NonNull
  public <T extends View> T findView(int id) {
    return itemView.findViewById(id);
  }
}
