package com.google.android.testing.nativedriver.server;

import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * The view group element class. This class provides support for handling
 * ViewGroup elements (e.g. containers).
 */
public class ViewGroupElement<V extends ViewGroup> extends ViewElement<V> {

  /**
   * Singleton instance of the ViewElementType for this class.
   */
  public static final ViewElementType TYPE = new ViewElementType(ViewGroup.class) {
    // Builds the element for views registered under ViewGroup; the cast assumes the view is a
    // ViewGroup.
    @Override
    public ViewElement<?> newInstance(ElementContext context, View view) {
      return new ViewGroupElement<ViewGroup>(context, (ViewGroup) view);
    }
  };

  public ViewGroupElement(ElementContext context, V view) {
    super(context, view);
  }
  
  @Override
  public Iterable<? extends AndroidNativeElement> getChildren() {
    // One iterable is kept, but each iterator() starts again at child 0 and reads the live
    // children.
    if (childrenIterable == null) {
      childrenIterable = new ChildrenIterable();
    }
    return childrenIterable;
  }
  
  // Lazy initialized iterable
  private Iterable<ViewElement<?>> childrenIterable;

  /**
   * An Iterator over the children of this ViewGroup.
   */
  private class ChildrenIterator extends AbstractIterator<ViewElement<?>> {
    private int childIndex = 0;

    @Nullable
    protected ViewElement<?> computeNext() {
      // getChildAt returns null past the last child, which ends the iteration.
      View view = getView().getChildAt(childIndex++);
      return (view != null) ? context.newViewElement(view) : endOfData();
    }
  }
  
  private class ChildrenIterable implements Iterable<ViewElement<?>> {
    @Override
    public Iterator<ViewElement<?>> iterator() {
      return new ChildrenIterator();
    }
  }
}
