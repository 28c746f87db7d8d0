package com.dorvotra.annotation;

import static org.junit.Assert.*;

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
		service.setSearchPackage("org.springframework.stereotype");
		service.init();
		assertTrue(service.findClassByAnnotation("org.springframework.stereotype.Component")
				.containsAll(java.util.Arrays.asList(Service.class, Repository.class)));
		assertTrue(service.findMethodByAnnotation("org.springframework.core.annotation.AliasFor")
				.contains(Service.class.getMethod("value")));
	}
}
