/*
 * Abstracts class lookup by name plus access to the underlying ClassLoader.
 */
package com.thoughtworks.boofcv.core.util;

public interface XStreamClassLoader {

      public ClassLoader getClassLoader() ;

      public Class<?> loadClass(String name) throws ClassNotFoundException ;

}
