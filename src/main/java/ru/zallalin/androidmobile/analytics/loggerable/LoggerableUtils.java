/*
 * Finds the analytics block that applies to a view: either the view's own block or the nearest
 * ancestor that implements IBlockable and holds a block with a non-null type. Blocks without a
 * type count as absent, so a block view inflated without block_type is skipped and the search
 * moves on.
 */
package ru.zallalin.androidmobile.analytics.loggerable;

import android.view.View;
import android.view.ViewParent;

import ru.zallalin.androidmobile.analytics.blockable.BlockElement;
import ru.zallalin.androidmobile.analytics.blockable.IBlockable;

public class LoggerableUtils {
   public static BlockElement getElementBlock(View view) {
      if (view == null) return null;
      if (view instanceof IBlockable) {
         BlockElement el = ((IBlockable)view).getBlock();
         if (el != null && el.getType() != null) return el;
      }
      return null;
   }

   public static BlockElement getParentWithBlock(View view) {
      if (view == null) return null;

      // Walks ViewParent links until getParent returns null at the root; the first typed block
      // found is returned, so an inner block takes precedence over an outer one.
      for (ViewParent curParent = view.getParent(); curParent != null; curParent = curParent.getParent()) {
         if (curParent instanceof IBlockable) {
            BlockElement el = ((IBlockable)curParent).getBlock();
            if (el != null && el.getType() != null) return el;
         }
      }
      return null;
   }
}
