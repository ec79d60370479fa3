/*
 * Checks how a topic's stored questions feed its progress queries. refreshed() writes a topic.json
 * with a chosen split of priority and later questions, flags the topic for reload and runs
 * TopicRefresh, which loads them into the database. answer() submits a question's correct or wrong
 * choice, and numbers() turns result lists into question numbers so their order can be compared.
 * The tests then read the next, incorrect and starred lists, the counts and the percent completed.
 */
package com.meldenor.a.v5.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopicProgressTest {

	private DatabaseHelper helper;
	private Topic topic;

	/* the topic arrives as UpdateBundledContent leaves it (topic.json saved, topic flagged) and is refreshed as from its summary */
	@Before
	public void refreshTopicFromItsJson() throws Exception {
		helper = ((MyApp) RuntimeEnvironment.getApplication()).getHelper();
		// Topic t1: 10 priority and 4 later questions, 14 in all.
		topic = refreshed("t1", 10, 14);
		assertEquals("Read this", topic.getLesson());
		assertEquals(14, topic.getNumberOfQuestions());
	}

	private Topic refreshed(String id, int priorityCount, int count) throws Exception {
		StringBuilder priority = new StringBuilder(), rest = new StringBuilder();
		// Questions 1..priorityCount go to the priority list and the rest to questions. Only the
		// first entry of each list gets no comma; with 10 of 14, q1 and q11 open their lists.
		// Every question has choice a correct and choice b wrong.
		for (int n = 1; n <= count; n++) {
			(n <= priorityCount ? priority : rest).append(n == 1 || n == priorityCount + 1 ? "" : ",").append("{\"id\":\"" + id + "q" + n + "\",\"type\":\"text\",\"text\":\"Q" + n
					+ "\",\"explanation\":{\"text\":\"E\"},\"choices\":[{\"id\":\"a\",\"text\":\"A\",\"correct\":true},{\"id\":\"b\",\"text\":\"B\",\"correct\":false}]}");
		}
		MyApp.fileSaver.saveJsonFile(Topic.getFileStorageDirForTopic(id), "topic.json", JsonUtils.fromString("{\"id\":\"" + id + "\",\"name\":\"Birds\",\"desc\":\"d\","
				+ "\"lesson\":{\"text\":\"Read this\"},\"last_modified\":5,\"shuffle_answers\":false,\"priority\":{\"questions\":[" + priority
				+ "],\"files\":[]},\"questions\":[" + rest + "]}"));
		Topic t = Topic.getOrCreateById(helper, id, true);
		// The flag is set and saved so that the refresh that follows reloads the topic from its
		// saved topic.json.
		t.setAwaitingReloadFromJson(true);
		t.save();
		new TopicRefresh(t, RuntimeEnvironment.getApplication(), helper).call();
		return t;
	}

	private void answer(int number, boolean correctly) throws Exception {
		for (Choice c : Question.getByKey(helper, "t1q" + number).getChoices()) {
			// There is no break, so every choice with the matching flag is submitted; for these
			// questions that is exactly one, a or b.
			if (c.getCorrect() == correctly) c.getQuestion().submitAnswer(c);
		}
	}

	private static List<Integer> numbers(List<Question> questions) {
		List<Integer> result = new ArrayList<Integer>();
		for (Question q : questions) result.add(q.getNumber());
		return result;
	}

	@Test
	public void answersMoveQuestionsFromNextToIncorrectAndCount() throws Exception {
		assertEquals(Arrays.asList(1, 2, 3), numbers(topic.getNextQuestions(helper, 3)));
		answer(1, true);
		answer(2, false);
		assertEquals(Arrays.asList(3, 4, 5), numbers(topic.getNextQuestions(helper, 3)));
		assertEquals(Arrays.asList(2), numbers(topic.getIncorrectQuestions(helper, 10)));
		assertEquals(2, topic.getNumberOfAnswered(helper));
		assertEquals(1, topic.getNumberOfcorrect(helper));
		assertEquals(1, topic.getNumberOfIncorrect(helper));
		// 2 of 14 answered is 14.3%, reported as 14.
		assertEquals(14, topic.getPercentCompleted(helper));

		for (int n = 3; n <= 14; n++) answer(n, true);
		// all attempted: the next questions are the incorrect ones, then, when none is left, all of them
		assertEquals(Arrays.asList(2), numbers(topic.getNextQuestions(helper, 10)));
		answer(2, true);
		assertEquals(0, topic.getNumberOfIncorrect(helper));
		// With no incorrect question left, a limit of 20 returns all 14.
		assertEquals(14, topic.getNextQuestions(helper, 20).size());
		assertEquals(100, topic.getPercentCompleted(helper));
	}

	@Test
	public void starringListsTheQuestionAndItsTopic() throws Exception {
		Question q = Question.getByKey(helper, "t1q3");
		q.setStarred(true);
		// save_as_user stores the star; getStarredTopics then finds t1 through it and drops it
		// once the star is removed and saved again.
		q.save_as_user();
		assertEquals(Arrays.asList(3), numbers(topic.getStarredQuestions(helper, 10)));
		assertEquals(1, topic.getNumberOfStarred(helper));
		assertEquals("t1", Topic.getStarredTopics(helper).get(0).getId());
		q.setStarred(false);
		q.save_as_user();
		assertTrue(topic.getStarredQuestions(helper, 10).isEmpty());
		assertTrue(Topic.getStarredTopics(helper).isEmpty());
	}

	@Test
	public void refreshLoadsTheQuestionsAfterFewerPriorityOnesAndNoNextTopics() throws Exception {
		// Topic t2 has 3 priority questions of 7; after the refresh all 7 are loaded and come back
		// in order.
		Topic t2 = refreshed("t2", 3, 7);
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), numbers(t2.getNextQuestions(helper, 10)));
		assertEquals(7, t2.getNumberOfQuestionsLoaded());
		assertTrue(t2.isAllReady());
		assertTrue(t2.getNextTopics(helper).isEmpty());
		assertNull(Topic.getById(helper, ""));
	}
}
