/*
 * Checks that ConvertClassLoader resolves names through the loader it is given. A name only that
 * loader knows gives its answer, ordinary classes still resolve, and an unknown name throws
 * ClassNotFoundException.
 */
package com.cybevo.apps.motionsensor;

import static org.junit.Assert.assertSame;

import com.thoughtworks.boofcv.core.util.ConvertClassLoader;

import org.junit.Test;

public class ConvertClassLoaderTest {

	@Test
	public void loadsThroughTheGivenLoader() throws Exception {
		ClassLoader given = new ClassLoader(getClass().getClassLoader()) {
			@Override
			public Class<?> loadClass(String name) throws ClassNotFoundException {
				// Maps a made-up name to Integer, so a match proves the given loader was asked.
				if (name.equals("Answer")) return Integer.class;
				return super.loadClass(name);
			}
		};
		ConvertClassLoader loader = new ConvertClassLoader(given);
		assertSame(Integer.class, loader.loadClass("Answer"));
		assertSame(String.class, loader.loadClass("java.lang.String"));
	}

	@Test(expected = ClassNotFoundException.class)
	public void unknownNameIsNotFound() throws Exception {
		new ConvertClassLoader(getClass().getClassLoader()).loadClass("com.cybevo.apps.motionsensor.NoSuchClass");
	}
}
