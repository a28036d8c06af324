/*
 * Checks that AssetMap and ProjectMap, taken from Guice, read back from their files what save
 * wrote, and that a map with no file starts empty. It also checks that the language list and the
 * language map hold what their resource files say. Each test starts by deleting the data folder,
 * so no file saved by one test carries over.
 */
package com.evmeto.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MapsTest {

	private final Injector injector = Guice.createInjector();

	@BeforeEach
	void removeDataFiles() throws IOException {
		FileUtils.deleteDirectory(new File("data"));
	}

	@Test
	void assetMapLoadsWhatItSaved() throws IOException {
		AssetMap map = injector.getInstance(AssetMap.class);
		map.put("a1", new AssetMapping("a1", "p1", "c1"));
		map.put("a2", new AssetMapping("a2", "p2", "c2"));
		map.save();
		// A second injector is used so the check does not rely on whatever the first injector
		// holds.
		AssetMap loaded = Guice.createInjector().getInstance(AssetMap.class);
		assertEquals(2, loaded.size());
		assertEquals("p1", loaded.get("a1").getCttProjectId());
		assertEquals("c2", loaded.get("a2").getConnectorProjectId());
	}

	@Test
	void projectMapLoadsWhatItSaved() throws IOException {
		ProjectMap map = injector.getInstance(ProjectMap.class);
		map.put("p1", new ProjectMapping("p1", "c1"));
		map.put("p2", new ProjectMapping("p2", "c2"));
		map.save();
		ProjectMap loaded = injector.getInstance(ProjectMap.class);
		assertEquals(2, loaded.size());
		assertEquals("c1", loaded.get("p1").getConnectorProjectId());
		assertEquals("p2", loaded.get("p2").getCttProjectId());
	}

	@Test
	void mapWithoutItsFileStartsEmpty() {
		assertTrue(injector.getInstance(AssetMap.class).isEmpty());
	}

	@Test
	void languageListHoldsTheCodesOfItsFile() {
		// Expects the resource file to list these four codes in this order.
		assertEquals(List.of("en", "fr", "de", "es"), injector.getInstance(LanguageList.class).getLanguages());
	}

	@Test
	void languageMapMapsCodesAsItsFileSays() {
		assertEquals("fr-FR", injector.getInstance(LanguageMap.class).get("fr"));
	}

}
