/*
 * Checks two paths that fill the database from the server object AppHost keeps: TopicsLoader run
 * on one topic stub, and UpdateRibbonsAndTopicsService started and left to settle. The first test
 * reads back the topic, its saved topic.json, a downloaded file and its priority questions. The
 * second makes the server report a ribbon as deleted and queues more unsynced answers than one
 * batch, then checks what the sync left.
 */
package com.meldenor.a.v5.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.meldenor.a.v5.AppHost;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.services.UpdateRibbonsAndTopicsService;
import com.meldenor.server.MeldenorApiServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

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
		// With true, getOrCreateById creates the stub row for 101 if it is missing; the loader
		// gets it in a one-item list.
		TopicsLoader loader = new TopicsLoader(new ArrayList<Topic>(Arrays.asList(Topic.getOrCreateById(helper, "101", true))), app.httpContext, app, helper);
		loader.run();
		assertTrue(loader.isSuccess());

		Topic topic = Topic.getOrCreateById(helper, "101", false);
		assertEquals("Birds of Europe", topic.getName());
		assertTrue(topic.getLesson().length() > 0);
		assertTrue(topic.isPriorityReady());
		assertEquals(14, topic.getNumberOfQuestions());
		// The topic has 14 questions, but only its 10 priority ones are loaded at this point.
		assertEquals(10, topic.getNumberOfQuestionsLoaded());
		assertEquals("101", MyApp.mLoader.loadJsonFile(topic.getFileStorageDir(), "topic.json").get("id").getTextValue());
		// The topic's files are stored under Config.fileStorageFullPath plus the topic's own
		// directory.
		assertTrue(new File(Config.fileStorageFullPath + topic.getFileStorageDir(), "robin.png").exists());

		Question first = Question.getByKey(helper, "101-1");
		assertEquals(1, first.getNumber());
		assertEquals("101", first.getTopic().getId());
		assertEquals(4, first.getChoices().size());
		assertTrue(first.getChoices().get(0).getCorrect());
		assertEquals(10, Question.getByKey(helper, "101-10").getNumber());
		// the questions after the priority ones come later, in the background
		assertNull(Question.getByKey(helper, "101-11"));
		// Next questions are capped by what is loaded: 10, though 20 were asked for.
		assertEquals(10, topic.getNextQuestions(helper, 20).size());
	}

	/* the service's sync, when the server deletes a ribbon never stored here and more answers than a batch (50) share their time */
	@Test
	public void syncSkipsAnUnknownDeletedRibbonAndMarksOnlyTheSentAnswers() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		DatabaseHelper helper = app.getHelper();
		// The server keeps its ribbons in a private field, so reflection reaches the first one to
		// flag it as deleted in place.
		Field ribbons = MeldenorApiServer.class.getDeclaredField("ribbons");
		ribbons.setAccessible(true);
		ObjectNode ribbon = (ObjectNode) ((JsonNode) ribbons.get(server)).get(0);
		Topic topic = Topic.getOrCreateById(helper, "101", true);
		Date answered = new Date();
		// 51 unsynced answers share one timestamp, one more than a batch of 50.
		for (int n = 1; n <= 51; n++) {
			Question q = Question.getOrCreateByKey(helper, "a" + n, false);
			q.setTopic(topic);
			q.setCorrect(true);
			q.setSyncStatus(DBModel.not_synced);
			q.setUpdatedTs(answered);
			q.save();
		}
		ribbon.put("deleted", true);
		try {
			app.startService(new Intent(app, UpdateRibbonsAndTopicsService.class));
			settle();
		} finally {
			// The flag is reset even if the service throws, so the server object is not left
			// reporting the ribbon as deleted.
			ribbon.put("deleted", false);
		}
		assertNull(helper.getRibbonDao().queryForId("1"));
		// Ribbon 1 was never stored, so its deletion leaves no row; 51 - 50 = 1 answer stays
		// not_synced, showing that only the sent batch was marked.
		assertEquals(1, helper.getQuestionDao().queryForEq("sync_status", DBModel.not_synced).size());
	}
}
