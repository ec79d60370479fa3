package com.meldenor.a.v5.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldenor.a.v5.AppHost;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.database.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* A topic fetched from the stand-in by TopicsLoader, as the lander does for a topic summary, and stored. */
@RunWith(RobolectricTestRunner.class)
public class TopicsLoaderTest extends AppHost {

	@Test
	public void topicAndItsPriorityQuestionsAreStored() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		DatabaseHelper helper = app.getHelper();
		TopicsLoader loader = new TopicsLoader(new ArrayList<Topic>(Arrays.asList(Topic.getOrCreateById(helper, "101", true))), app.httpContext, app, helper);
		loader.run();
		assertTrue(loader.isSuccess());

		Topic topic = Topic.getOrCreateById(helper, "101", false);
		assertEquals("Birds of Europe", topic.getName());
		assertTrue(topic.getLesson().length() > 0);
		assertTrue(topic.isPriorityReady());
		assertEquals(14, topic.getNumberOfQuestions());
		assertEquals(10, topic.getNumberOfQuestionsLoaded());
		assertEquals("101", MyApp.mLoader.loadJsonFile(topic.getFileStorageDir(), "topic.json").get("id").getTextValue());
		assertTrue(new File(Config.fileStorageFullPath + topic.getFileStorageDir(), "robin.png").exists());

		Question first = Question.getByKey(helper, "101-1");
		assertEquals(1, first.getNumber());
		assertEquals("101", first.getTopic().getId());
		assertEquals(4, first.getChoices().size());
		assertTrue(first.getChoices().get(0).getCorrect());
		assertEquals(10, Question.getByKey(helper, "101-10").getNumber());
		// the questions after the priority ones come later, in the background
		assertNull(Question.getByKey(helper, "101-11"));
		assertEquals(10, topic.getNextQuestions(helper, 20).size());
	}
}
