package com.google.android.testing.nativedriver.server;

import java.lang.reflect.Field;

/**
 * Field access through reflection; fields are looked up in the class and then its superclasses.
 */
public class ReflectionUtil {

  /** The field named {@code name} of the class or its nearest superclass, or null when none has it. */
  public static Field getField(Class<?> clazz, String name) {
    for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
      try {
        return current.getDeclaredField(name);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    return null;
  }

  public static void makeAccessible(Field field) {
    field.setAccessible(true);
  }

  /** The value of the object's field {@code name}, private or inherited. */
  public static Object getFieldObject(Object object, String name) throws Exception {
    Field field = getField(object.getClass(), name);
    if (field == null) {
      throw new NoSuchFieldException(name + " in " + object.getClass().getName());
    }
    makeAccessible(field);
    return field.get(object);
  }
}
