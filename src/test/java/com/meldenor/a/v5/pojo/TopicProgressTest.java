package com.meldenor.a.v5.pojo;

import static org.junit.Assert.assertEquals;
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
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		helper = app.getHelper();
		StringBuilder priority = new StringBuilder(), rest = new StringBuilder();
		for (int n = 1; n <= 14; n++) {
			(n <= 10 ? priority : rest).append(n == 1 || n == 11 ? "" : ",").append("{\"id\":\"t1q" + n + "\",\"type\":\"text\",\"text\":\"Q" + n
					+ "\",\"explanation\":{\"text\":\"E\"},\"choices\":[{\"id\":\"a\",\"text\":\"A\",\"correct\":true},{\"id\":\"b\",\"text\":\"B\",\"correct\":false}]}");
		}
		MyApp.fileSaver.saveJsonFile(Topic.getFileStorageDirForTopic("t1"), "topic.json", JsonUtils.fromString("{\"id\":\"t1\",\"name\":\"Birds\",\"desc\":\"d\","
				+ "\"lesson\":{\"text\":\"Read this\"},\"last_modified\":5,\"shuffle_answers\":false,\"priority\":{\"questions\":[" + priority
				+ "],\"files\":[]},\"questions\":[" + rest + "]}"));
		topic = Topic.getOrCreateById(helper, "t1", true);
		topic.setAwaitingReloadFromJson(true);
		topic.save();
		new TopicRefresh(topic, app, helper).call();
		assertEquals("Read this", topic.getLesson());
		assertEquals(14, topic.getNumberOfQuestions());
	}

	private void answer(int number, boolean correctly) throws Exception {
		for (Choice c : Question.getByKey(helper, "t1q" + number).getChoices()) {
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
		assertEquals(14, topic.getPercentCompleted(helper));

		for (int n = 3; n <= 14; n++) answer(n, true);
		// all attempted: the next questions are the incorrect ones, then, when none is left, all of them
		assertEquals(Arrays.asList(2), numbers(topic.getNextQuestions(helper, 10)));
		answer(2, true);
		assertEquals(0, topic.getNumberOfIncorrect(helper));
		assertEquals(14, topic.getNextQuestions(helper, 20).size());
		assertEquals(100, topic.getPercentCompleted(helper));
	}

	@Test
	public void starringListsTheQuestionAndItsTopic() throws Exception {
		Question q = Question.getByKey(helper, "t1q3");
		q.setStarred(true);
		q.save_as_user();
		assertEquals(Arrays.asList(3), numbers(topic.getStarredQuestions(helper, 10)));
		assertEquals(1, topic.getNumberOfStarred(helper));
		assertEquals("t1", Topic.getStarredTopics(helper).get(0).getId());
		q.setStarred(false);
		q.save_as_user();
		assertTrue(topic.getStarredQuestions(helper, 10).isEmpty());
		assertTrue(Topic.getStarredTopics(helper).isEmpty());
	}
}
