/*
 * Finds the name text view and cover image view of a grid cell in the given view and assigns them
 * to the holder; unbind clears them again. A required view missing from the layout fails during
 * construction. A second unbind throws IllegalStateException, because the first call clears
 * target.
 */
package ru.fenledor.record.grid;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.fenledor.record.R;

public class GridRecyclerViewAdapter$ViewHolder_ViewBinding implements Unbinder {
  private GridRecyclerViewAdapter.ViewHolder target;

  @UiThread
  public GridRecyclerViewAdapter$ViewHolder_ViewBinding(GridRecyclerViewAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.nameTextView = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameTextView'", TextView.class);
    target.coverImageView = Utils.findRequiredViewAsType(source, R.id.cover, "field 'coverImageView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GridRecyclerViewAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameTextView = null;
    target.coverImageView = null;
  }
}
