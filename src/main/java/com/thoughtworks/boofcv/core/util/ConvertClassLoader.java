/*
 * Adapts a plain ClassLoader to XStreamClassLoader, forwarding each class lookup to the wrapped
 * loader and exposing it unchanged.
 */
package com.thoughtworks.boofcv.core.util;

public class ConvertClassLoader implements XStreamClassLoader {

    ClassLoader loader;

    public ConvertClassLoader(ClassLoader loader) {
        this.loader = loader;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return loader.loadClass(name);
    }

    @Override
    public ClassLoader getClassLoader() {
        return loader;
    }

}
