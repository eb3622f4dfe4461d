/*
 * Reads and writes fields, creates DAOs and calls methods by name through Java reflection. The
 * typed getters wrap objectValueForKey, which walks dotted key paths one field at a time. The
 * reflection exceptions each method catches are logged through Logger and turned into null, or a
 * plain return in setValueForKey. A null result therefore cannot tell a missing field from a field
 * holding null.
 */
package com.bridabex.subway.utility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class ReflectionHelper
{
  /**
   * The typed getters cast directly, but getDoubleValue, which takes any number (an int position
   * as well). A field of another type throws ClassCastException, and primitive fields arrive boxed.
   */
  public static Double getDoubleValue(Object object, String key)
  {
    Object value = objectValueForKey(object, key);
    return value == null ? null : Double.valueOf(((Number)value).doubleValue());
  }

  public static String getStringValue(Object object, String key)
  {
    return (String)objectValueForKey(object, key);
  }

  public static Integer getIntegerValue(Object object, String key)
  {
    return (Integer)objectValueForKey(object, key);
  }

  public static Boolean getBooleanValue(Object object, String key)
  {
    return (Boolean)objectValueForKey(object, key);
  }

  public static Object objectValueForKey(Object object, String key)
  {
    try
    {
      // split takes a regex, so the dot must be escaped. Example: "settings.customerEmail" gives
      // head "settings" and rest "customerEmail", and the rest is resolved on the settings object
      // recursively.
      String[] parts = key.split("\\.");
      if (parts.length <= 1)
        return object.getClass().getDeclaredField(key).get(object);
      String head = parts[0];
      String rest = key.substring(head.length() + 1);
      Object child = object.getClass().getDeclaredField(head).get(object);
      if (child != null)
        return objectValueForKey(child, rest);
      // A null link in the path ends the walk with null.
      Logger.logVerbose("ReflectionsHelper.objectValueForKey:  " + head + " == null");
    }
    catch (IllegalArgumentException e)
    {
      Logger.logError("Error calling ReflectionsHelper.objectValueForKey Method params: " + Arrays.toString(new Object[] { object, key }), e);
    }
    catch (SecurityException e)
    {
      Logger.logError("Error calling ReflectionsHelper.objectValueForKey Method params: " + Arrays.toString(new Object[] { object, key }), e);
    }
    catch (IllegalAccessException e)
    {
      Logger.logError("Error calling ReflectionsHelper.objectValueForKey Method params: " + Arrays.toString(new Object[] { object, key }), e);
    }
    catch (NoSuchFieldException e)
    {
      Logger.logError("Error calling ReflectionsHelper.objectValueForKey Method params: " + Arrays.toString(new Object[] { object, key }), e);
    }
    return null;
  }

  public static void setValueForKey(Object object, Object value, String key)
  {
    try
    {
      // Takes a single field name; unlike objectValueForKey, it does not follow a dotted path,
      // which ends in NoSuchFieldException. A value of the wrong type raises
      // IllegalArgumentException, and both are logged and ignored.
      object.getClass().getDeclaredField(key).set(object, value);
      return;
    }
    catch (IllegalArgumentException e)
    {
      Logger.logError("Error calling ReflectionsHelper.setValueForKey Method params: " + Arrays.toString(new Object[] { object, value, key }), e);
      return;
    }
    catch (IllegalAccessException e)
    {
      Logger.logError("Error calling ReflectionsHelper.setValueForKey Method params: " + Arrays.toString(new Object[] { object, value, key }), e);
      return;
    }
    catch (NoSuchFieldException e)
    {
      Logger.logError("Error calling ReflectionsHelper.setValueForKey Method params: " + Arrays.toString(new Object[] { object, value, key }), e);
      return;
    }
  }

  public static Object daoForEntityClass(Class<?> entityClass)
  {
    try
    {
      // entityClass needs a public no-argument constructor and a public getDAO() that returns a
      // Class, which itself must be instantiable with no arguments. A fresh entity is created only
      // to call getDAO.
      Object dao = ((Class)entityClass.getMethod("getDAO", new Class[0]).invoke(entityClass.newInstance(), new Object[0])).newInstance();
      return dao;
    }
    catch (InstantiationException e)
    {
      Logger.logError("Error calling ReflectionsHelper.daoForEntityClass Method params: " + Arrays.toString(new Object[] { entityClass }), e);
    }
    catch (IllegalAccessException e)
    {
      Logger.logError("Error calling ReflectionsHelper.daoForEntityClass Method params: " + Arrays.toString(new Object[] { entityClass }), e);
    }
    catch (NoSuchMethodException e)
    {
      Logger.logError("Error calling ReflectionsHelper.daoForEntityClass Method params: " + Arrays.toString(new Object[] { entityClass }), e);
    }
    catch (IllegalArgumentException e)
    {
      Logger.logError("Error calling ReflectionsHelper.daoForEntityClass Method params: " + Arrays.toString(new Object[] { entityClass }), e);
    }
    catch (InvocationTargetException e)
    {
      Logger.logError("Error calling ReflectionsHelper.daoForEntityClass Method params: " + Arrays.toString(new Object[] { entityClass }), e);
    }
    return null;
  }

  public static Method findMethod(Object object, String name, Class<?>... parameterTypes)
  {
    try
    {
      // Unlike the field lookups, getMethod finds public methods, inherited ones included, but the
      // parameter types must match exactly.
      Method method = object.getClass().getMethod(name, parameterTypes);
      return method;
    }
    catch (NoSuchMethodException e)
    {
      Logger.logError("Error calling ReflectionsHelper.getMethod Method NoSuchMethodException params: " + Arrays.toString(new Object[] { object, name, parameterTypes }), e);
    }
    return null;
  }

  public static Object invokeMethod(Object object, Method method, Object... args)
  {
    // A null target returns null without invoking, as do the caught failures. Null is therefore
    // indistinguishable from a method that returned null or is void.
    if (object != null)
    {
      try
      {
        Object result = method.invoke(object, args);
        return result;
      }
      catch (IllegalArgumentException e)
      {
        Logger.logError("Error calling ReflectionsHelper.simpleCall Method params: " + Arrays.toString(new Object[] { object, method, args }), e);
        return null;
      }
      catch (IllegalAccessException e)
      {
        Logger.logError("Error calling ReflectionsHelper.simpleCall Method params: " + Arrays.toString(new Object[] { object, method, args }), e);
        return null;
      }
      catch (InvocationTargetException e)
      {
        Logger.logError("Error calling ReflectionsHelper.simpleCall Method params: " + Arrays.toString(new Object[] { object, method, args }), e);
        return null;
      }
    }
    return null;
  }
}
