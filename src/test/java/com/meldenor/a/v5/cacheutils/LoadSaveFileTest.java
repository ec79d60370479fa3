/*
 * Checks storage round trips through MyApp's loader and saver. A topic.json is absent before
 * saving, saveJsonFile reports success, and loading returns an equal tree with its non-ASCII name
 * intact. A name missing from storage falls back to the app's assets, and saveString then
 * loadString return a text with accented letters unchanged.
 */
package com.meldenor.a.v5.cacheutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.JsonUtils;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadSaveFileTest {

	@Test
	public void savedJsonLoadsBackWithTheAssetsAsFallback() {
		String dir = Topic.getFileStorageDirForTopic("101");
		JsonNode json = JsonUtils.fromString("{\"id\":\"101\",\"name\":\"Birds of Europe \u00e9\",\"priority\":{\"questions\":[]}}");
		// It must be null first, so that the equality below can only come from this save.
		assertNull(MyApp.mLoader.loadJsonFile(dir, "topic.json"));
		assertTrue(MyApp.fileSaver.saveJsonFile(dir, "topic.json", json));
		assertEquals(json, MyApp.mLoader.loadJsonFile(dir, "topic.json"));
		// not on storage: read from the embedded assets
		assertEquals("b1", MyApp.mLoader.loadJsonFile("", "bundle.json").get("id").getTextValue());
	}

	@Test
	public void savedStringLoadsBackWhole() {
		JsonUtils.saveString("note.txt", "Gr\u00fc\u00dfe aus K\u00f6ln", RuntimeEnvironment.getApplication());
		assertEquals("Gr\u00fc\u00dfe aus K\u00f6ln", JsonUtils.loadString("note.txt", RuntimeEnvironment.getApplication()));
	}
}
