/*
 * Tests that AnnotationLoadService, given a comma-separated list of annotation class names and a
 * package to search, finds annotated classes, methods and fields after init. The first test scans
 * a class directory, the second scans entries of a jar on the class path. The third test repeats
 * the scan inside a new URLClassLoader whose first root is a directory with a space in its path,
 * calling the service by reflection.
 */
package com.dorvotra.annotation;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.stereotype.Repository;
import org.springframework.stereotype.Service;

public class AnnotationLoadServiceTest {

	@Deprecated
	public static class Marked {
		@Deprecated
		private String field;

		@Deprecated
		public void run() {
		}

		public void plain() {
		}
	}

	@Test
	public void scansClassesMethodsAndFieldsInDirectory() throws Exception {
		AnnotationLoadService service = new AnnotationLoadService();
		// Service is listed but nothing in this package carries it, so its lookup is expected to
		// return an empty collection rather than null.
		service.setAnnotationClasses("java.lang.Deprecated,org.springframework.stereotype.Service");
		service.setSearchPackage("com.dorvotra.annotation");
		service.init();
		assertTrue(service.findClassByAnnotation("java.lang.Deprecated").contains(Marked.class));
		assertTrue(service.findMethodByAnnotation("java.lang.Deprecated").contains(Marked.class.getMethod("run")));
		assertFalse(service.findMethodByAnnotation("java.lang.Deprecated").contains(Marked.class.getMethod("plain")));
		assertTrue(service.findFieldByAnnotation("java.lang.Deprecated").contains(Marked.class.getDeclaredField("field")));
		assertTrue(service.findClassByAnnotation("org.springframework.stereotype.Service").isEmpty());
	}

	@Test
	public void scansEntriesOfJarOnClassPath() throws Exception {
		AnnotationLoadService service = new AnnotationLoadService();
		service.setAnnotationClasses("org.springframework.stereotype.Component,org.springframework.core.annotation.AliasFor");
		// The stereotype package comes from a Spring jar, so this exercises scanning jar entries;
		// Service and Repository are annotation types that carry @Component themselves.
		service.setSearchPackage("org.springframework.stereotype");
		service.init();
		assertTrue(service.findClassByAnnotation("org.springframework.stereotype.Component")
				.containsAll(java.util.Arrays.asList(Service.class, Repository.class)));
		// The test expects the value method of Service to be found through its @AliasFor
		// annotation.
		assertTrue(service.findMethodByAnnotation("org.springframework.core.annotation.AliasFor")
				.contains(Service.class.getMethod("value")));
	}

	@Test
	public void scansClassDirectoryWhosePathHoldsASpace() throws Exception {
		String name = "AnnotationLoadServiceTest$Marked.class";
		// The directory name "a b" puts a space into the path, which toURI().toURL() encodes as
		// %20, so the scan must decode the URL to find the directory.
		File root = new File(Files.createTempDirectory("scan").toFile(), "a b");
		File copy = new File(root, "com/dorvotra/annotation/" + name);
		copy.getParentFile().mkdirs();
		// Only Marked's class file is copied, so it is the one @Deprecated class under this root.
		Files.copy(Marked.class.getResourceAsStream(name), copy.toPath());
		List<URL> urls = new ArrayList<URL>();
		urls.add(root.toURI().toURL());
		// Every class path entry except test-classes is kept, so the service and its libraries
		// load while the test's own compiled classes, which would add more @Deprecated classes,
		// stay out.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			if (!new File(entry).getName().equals("test-classes")) urls.add(new File(entry).toURI().toURL());
		// Using the system loader's parent stops delegation to the application class path, so
		// AnnotationLoadService is defined by this loader and must be called by reflection.
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
		Class<?> type = loader.loadClass(AnnotationLoadService.class.getName());
		Object service = type.newInstance();
		type.getMethod("setAnnotationClasses", String.class).invoke(service, "java.lang.Deprecated");
		type.getMethod("setSearchPackage", String.class).invoke(service, "com.dorvotra.annotation");
		type.getMethod("init").invoke(service);
		// Exactly one result is expected, and it must be Marked as loaded by the new loader, not
		// the test's copy.
		assertEquals(Collections.singletonList(loader.loadClass(Marked.class.getName())),
				type.getMethod("findClassByAnnotation", String.class).invoke(service, "java.lang.Deprecated"));
	}
}
