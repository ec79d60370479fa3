/*
 * Topic is an ORMLite-mapped table row for a quiz topic, holding its metadata, load-progress
 * flags, trophies and accumulated play time. Instance methods query the question and pathway
 * tables by this topic's id through a DatabaseHelper, and static methods look topics up by id or
 * by the state of their questions. Loading is staged: refreshFromNewTopicJson reads topic.json,
 * and updateFromJson runs only while awaitingReloadFromJson is true; it rewrites the priority
 * questions and caches the icon and priority files. prepareNextQuestions then adds regular
 * questions in batches of at most 20 and caches the remaining files until all_ready is set. Most
 * query failures are logged and returned as null or -1 instead of being thrown.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.cacheutils.Cache;
import com.meldenor.a.v5.cacheutils.LoadFile;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;

@DatabaseTable
public class Topic extends DBModel {

	/**
	 * next_topics_id stores the ids of following topics joined by ":". Its default of "" means a
	 * fresh topic has no next topics.
	 */
	@DatabaseField
	private String name, desc, next_topics_id = "", author_message, author_link, url_icon, lesson;

	/**
	 * number_of_questions is the total of priority plus regular questions from the JSON.
	 * number_of_questions_loaded is the number given to the last question processed, which
	 * prepareNextQuestions uses as its resume point.
	 */
	@DatabaseField
	private int number_of_questions = 0, number_of_questions_loaded = 0, last_modified;

	/**
	 * The ready flags follow the loading stages. summary_ready is set after the icon is cached,
	 * priority_ready after the priority questions, files_loaded after the regular files, and
	 * all_ready once every question and file is in place. awaitingReloadFromJson may be stored as
	 * null, which its getter reads as false.
	 */
	@DatabaseField
	private Boolean ad, shuffle_answers, json_loaded = false, files_loaded = false, summary_ready = false,
			priority_ready = false, all_ready = false, synced = true, awaitingReloadFromJson;

	@DatabaseField
	private Date updated_ts = null;

	/**
	 * Holds whole seconds summed over all play sessions, each rounded to the nearest second.
	 */
	@DatabaseField
	private int total_seconds_played = 0;
	Date playStart, playEnd;
	private Long playStartedMS = 0l;

	public int getTimeTaken() {
		return this.total_seconds_played;
	}

	@Override
	protected void beforeSaveAsUser() throws SQLException {
		this.synced = false;
		this.updated_ts = new Date();
	}
	
	public Boolean getShuffleAnswers() {
		return shuffle_answers;
	}

	public void setShuffleAnswers(Boolean shuffle_answers) {
		this.shuffle_answers = shuffle_answers;
	}

	public Topic() {
	};

	public Topic(String newId) {
		this.setId(newId);
	}

	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getAuthorMessage() {
		return author_message;
	}

	public void setAuthorMessage(String author_message) {
		this.author_message = author_message;
	}

	public String getAuthorLink() {
		return author_link;
	}

	public void setAuthorLink(String author_link) {
		this.author_link = author_link;
	}

	public String getUrlIcon() {
		return url_icon;
	}

	public void setUrlIcon(String url_icon) {
		this.url_icon = url_icon;
	}

	public String getLesson() {
		return lesson;
	}

	public void setLesson(String lesson) {
		this.lesson = lesson;
	}

	public int getNumberOfQuestions() {
		return number_of_questions;
	}

	public void setNumberOfQuestions(int number_of_questions) {
		this.number_of_questions = number_of_questions;
	}

	public Boolean getAd() {
		return false;
	}

	public void setAd(Boolean ad) {
		this.ad = ad;
	}

	/**
	 * Puts a separator only between ids. For example, topics a, b and c give "a:b:c", and an empty
	 * list gives "".
	 */
	public void setNextTopics(ArrayList<Topic> topics) {
		StringBuffer next = new StringBuffer();
		for (Topic topic : topics) {
			if (!next.toString().equals(""))
				next.append(":");
			
			next.append(topic.getId());
		}

		this.next_topics_id = next.toString();
	}

	public ArrayList<Topic> getNextTopics(DatabaseHelper helper) {

		// An empty stored string splits into a single empty piece, which the length check below
		// skips.
		String[] topics_id = this.next_topics_id.split(":");
		
		ArrayList<Topic> topics = new ArrayList<Topic>();
		for (String topic_id : topics_id) {
			// Each id goes through getOrCreateById with auto_save true, so an unknown id yields a
			// new, saved Topic row.
			if (topic_id.length() > 0)
				topics.add(Topic.getOrCreateById(helper, topic_id, true));
		}
		
		
		return topics;
	}

	public int getNumberOfQuestionsLoaded() {
		return number_of_questions_loaded;
	}

	public void setNumberOfQuestionsLoaded(int number_of_questions_loaded) {
		this.number_of_questions_loaded = number_of_questions_loaded;
	}
	
	public Boolean getJsonLoaded() {
		return json_loaded;
	}
	
	public void setJsonLoaded(Boolean json_loaded) {
		this.json_loaded = json_loaded;
	}
	
	public Boolean getFilesLoaded() {
		return files_loaded;
	}
	
	public void setFilesLoaded(Boolean files_loaded) {
		this.files_loaded = files_loaded;
	}
	
	public boolean isSummaryReady() {
		return summary_ready;
	}

	public void setSummaryReady(Boolean ready) {
		this.summary_ready = ready;
	}

	public boolean isPriorityReady() {
		return priority_ready;
	}

	public void setPriorityReady(Boolean ready) {
		this.priority_ready = ready;
	}

	public boolean isAllReady() {
		return all_ready;
	}

	public void setAllReady(Boolean ready) {
		this.all_ready = ready;
	}

	/**
	 * This is a relative directory used both by Cache for the icon and by LoadFile for topic.json
	 * and the cached files.
	 */
	public static String getFileStorageDirForTopic(String topic_key) {
		return "topics/" + topic_key + "/";
	}


	public String getFileStorageDir() {
		return Topic.getFileStorageDirForTopic(this.getId());
	}

	
	/**
	 * The icon is kept in memory only. It is loaded on first use and, if that load gives null,
	 * retried on the next call.
	 */
	private Bitmap icon;
	
	public Bitmap getIcon(Context context) {
		
		if (this.icon == null) {

			this.icon = Cache.getBitmapFromSDCard(context,
				this.getFileStorageDir(), Cache.getFilenameFromUrlString(this.url_icon));	
		}
					
		return this.icon;	
	}
	
	/**
	 * Counts attempted questions of this topic using a raw SQL count. Returns -1 if the query
	 * throws an SQLException.
	 */
	public int getNumberOfAnswered(DatabaseHelper helper) {
		int result = -1;
		
		try {
			Dao<Question, String> questionDao = helper.getQuestionDao();

			GenericRawResults<Object[]> rawResults = questionDao.queryRaw(
					"select count(*) from question where attempted = 1 "
							+ "and topic_id = ?"
							, new DataType[] { DataType.INTEGER }
							, this.getId()
							);

			// count(*) always returns one row, and DataType.INTEGER maps its single column to an
			// Integer.
			Integer countInteger = (Integer) rawResults.getResults().get(0)[0];
			result = countInteger.intValue();
		} catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}
		return result;
	}
	
	public int getNumberOfcorrect(DatabaseHelper helper) {
		int result = -1;
		
		try {
			Dao<Question, String> questionDao = helper.getQuestionDao();

			GenericRawResults<Object[]> rawResults = questionDao.queryRaw(
					"select count(*) from question where correct = 1 "
							+ "and topic_id = ?"
							, new DataType[] { DataType.INTEGER }
							, this.getId()
							);

			Integer countInteger = (Integer) rawResults.getResults().get(0)[0];
			result = countInteger.intValue();
		} catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}
		return result;
	}
	
	/**
	 * Returns the first pathway whose topic_id matches, or null when none exists or the query
	 * fails.
	 */
	public Pathway getPathway(DatabaseHelper helper) {
		
		Pathway result = null;
		
		try {
			Dao<Pathway, String> dao = helper.getPathwayDao();
			QueryBuilder<Pathway, String> queryBuilder = dao.queryBuilder();

			queryBuilder.where().eq("topic_id", this.getId());

			PreparedQuery<Pathway> preparedQuery = queryBuilder.prepare();

			result = dao.queryForFirst(preparedQuery);
		}
		catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}
		return result;
	}
	
	/**
	 * Numbers a new pathway one above the highest number over all pathways, not just this topic's.
	 * For example, if the highest is 4 the new one gets 5; with no pathways it gets 1. The method
	 * returns null only after an SQLException.
	 */
	public Pathway getOrCreatePathway(DatabaseHelper helper) {
		
		try {
			Dao<Pathway, String> dao = helper.getPathwayDao();
			
			 Pathway result = getPathway(helper);
			
			if (result == null) {

				QueryBuilder<Pathway, String> queryBuilder = dao.queryBuilder();
				queryBuilder.orderBy("number", false);
				queryBuilder.limit(1);
				PreparedQuery<Pathway> getLastPathway = queryBuilder
						.prepare();				

				Pathway lastPathway = dao.queryForFirst(getLastPathway);
				int lastPathwayNumber = (lastPathway == null) ? 0 : lastPathway
						.getNumber();

				result = new Pathway(UUID.randomUUID().toString());				

				result.setDao(dao);
				result.setTopic(this);
				result.setName(this.getName());
				result.setNumber(lastPathwayNumber + 1);
				result.save();
				
			}
			
			return result;
		}
		catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}
		
		return null;
	}
	
	/**
	 * Returns up to num_of_max starred questions in ascending number order, or null on error.
	 */
	public List<Question> getStarredQuestions(DatabaseHelper helper, int num_of_max) {		
		
		List<Question> result = null;
		
		try {
			Dao<Question, String> questionDao = helper.getQuestionDao();
			QueryBuilder<Question, String> queryBuilder = questionDao.queryBuilder();

			queryBuilder.where().eq("topic_id", this.getId()).and()
							.eq("starred", true);

			queryBuilder.orderBy("number", true);
			queryBuilder.limit((long) num_of_max);

			PreparedQuery<Question> preparedQuery = queryBuilder.prepare();
			
			result = questionDao.query(preparedQuery);
		}
		catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}

		return result;
	}	
	
	/**
	 * Returns questions that were attempted but answered wrongly, in number order and capped at
	 * num_of_max.
	 */
	public List<Question> getIncorrectQuestions(DatabaseHelper helper, int num_of_max) {

		List<Question> result = null;
		
		try {
			Dao<Question, String> questionDao = helper.getQuestionDao();
			QueryBuilder<Question, String> queryBuilder = questionDao.queryBuilder();

			queryBuilder.where().eq("topic_id", this.getId()).and()
							.eq("attempted", true).and()
							.eq("correct", false);
			queryBuilder.orderBy("number", true);
			queryBuilder.limit((long) num_of_max);

			PreparedQuery<Question> preparedQuery = queryBuilder.prepare();
			
			result = questionDao.query(preparedQuery);
		}
		catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}

		return result;
	}
	
	/**
	 * Takes the first num_of_max questions by number whatever their state. When that is empty it
	 * falls back to wrongly answered questions, and then to all of the topic's questions ordered
	 * by updated_ts.
	 */
	public List<Question> getStartFirstQuestions(DatabaseHelper helper, int num_of_max) {		
		
		List<Question> result = null;
		
		try {
			Dao<Question, String> questionDao = helper.getQuestionDao();
			QueryBuilder<Question, String> queryBuilder = questionDao.queryBuilder();

			queryBuilder.where().eq("topic_id", this.getId());

			queryBuilder.orderBy("number", true);
			queryBuilder.limit((long) num_of_max);

			PreparedQuery<Question> preparedQuery = queryBuilder.prepare();
			
			result = questionDao.query(preparedQuery);
			
			if (result.size() == 0) {
				result = this.getIncorrectQuestions(helper, num_of_max);
				if (result.size() == 0) {
					queryBuilder = questionDao.queryBuilder();
					
					queryBuilder.where().eq("topic_id", this.getId());

					queryBuilder.orderBy("updated_ts", true);
					queryBuilder.limit((long) num_of_max);

					preparedQuery = queryBuilder.prepare();
					
					result = questionDao.query(preparedQuery);			
				}
				
			}
		}
		catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}
				
		return result;
	}	
	
	/**
	 * Takes unattempted questions in number order. When none are left it falls back to wrongly
	 * answered ones, and then to all questions ordered by updated_ts ascending, so the least
	 * recently touched come first. A short list is not topped up: with 3 unattempted and
	 * num_of_max 10, only those 3 come back.
	 */
	public List<Question> getNextQuestions(DatabaseHelper helper, int num_of_max) {		
		
		List<Question> result = null;
		
		try {
			Dao<Question, String> questionDao = helper.getQuestionDao();
			QueryBuilder<Question, String> queryBuilder = questionDao.queryBuilder();

			queryBuilder.where().eq("topic_id", this.getId()).and()
							.eq("attempted", false);

			queryBuilder.orderBy("number", true);
			queryBuilder.limit((long) num_of_max);

			PreparedQuery<Question> preparedQuery = queryBuilder.prepare();
			
			result = questionDao.query(preparedQuery);
			
			if (result.size() == 0) {
				result = this.getIncorrectQuestions(helper, num_of_max);
				if (result.size() == 0) {
					queryBuilder = questionDao.queryBuilder();
					
					queryBuilder.where().eq("topic_id", this.getId());

					queryBuilder.orderBy("updated_ts", true);
					queryBuilder.limit((long) num_of_max);

					preparedQuery = queryBuilder.prepare();
					
					result = questionDao.query(preparedQuery);			
				}
				
			}
		}
		catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}
				
		return result;
	}

	
	
	/**
	 * The query takes the newest num_of_max attempts first, and the reversal turns them into
	 * oldest-to-newest. For example, with attempts at times 1 to 5 and num_of_max 3, the query
	 * gives 5,4,3 and the method returns 3,4,5.
	 */
	public List<Question> getLastAttemptedQuestions(DatabaseHelper helper, int num_of_max) {		
		
		List<Question> result = null;
		
		try {
			Dao<Question, String> questionDao = helper.getQuestionDao();
			QueryBuilder<Question, String> queryBuilder = questionDao.queryBuilder();
			
			queryBuilder.where().eq("topic_id", this.getId()).and()
							.eq("attempted", true);
			
			queryBuilder.orderBy("updated_ts", false);
			queryBuilder.limit((long) num_of_max);

			PreparedQuery<Question> preparedQuery = queryBuilder.prepare();
			
			result = questionDao.query(preparedQuery);
			Collections.reverse(result); 
		}
		catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}
				
		return result;
	}	
	
	
	
	public int getPercentCompleted(DatabaseHelper helper) {
		
		// The float cast avoids integer division. For example, 7 answered out of 20 gives 0.35 ×
		// 100, which rounds to 35.
		return number_of_questions > 0 ? Math.round((float)this.getNumberOfAnswered(helper) / number_of_questions * 100) : 0;
	}	

	public int getCorrectRate(DatabaseHelper helper) {
		
		// Divides correct answers by answered questions, not by the total. For example, 3 correct
		// out of 4 answered gives 75.
		return number_of_questions > 0 ? Math.round((float)this.getNumberOfcorrect(helper) / this.getNumberOfAnswered(helper) * 100) : 0 ;
	}	
	
	
	/**
	 * The raw query returns only ids of topics with at least one starred question, newest
	 * updated_ts first. Each id is then loaded with its own queryForId. The result is null if any
	 * query fails.
	 */
	public static ArrayList<Topic> getStarredTopics(DatabaseHelper helper) {
		
		ArrayList<Topic> result = null;
		
		try {
			Dao<Topic, String> daoTopic = helper.getTopicDao();

			Topic topic;
			GenericRawResults<Object[]> rawResults =
				    daoTopic.queryRaw(
				        "select a.id from topic a where exists (select 1 from question b where b.starred = 1 and a.id=b.topic_id) order by a.updated_ts desc " 
				        ,
				        new DataType[] {DataType.STRING}
				        );

				    List<Object[]> results = rawResults.getResults();
				    
				    result = new ArrayList<Topic>();
				    
				    for (Object[] row : results) {
				      String topicId = (String) row[0];
				      topic = daoTopic.queryForId(topicId);
				      result.add(topic);
				    }

		} catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}
		
		return result;
	}
	
	/**
	 * Same pattern as getStarredTopics, but selects topics that have at least one attempted
	 * question.
	 */
	public static ArrayList<Topic> getHistoryTopics(DatabaseHelper helper) {
		
		ArrayList<Topic> result = null;
		
		try {
			Dao<Topic, String> daoTopic = helper.getTopicDao();

			Topic topic;
			GenericRawResults<Object[]> rawResults =
				    daoTopic.queryRaw(
				        "select a.id from topic a where exists (select 1 from question b where a.id=b.topic_id and b.attempted = 1) order by a.updated_ts desc " 
				        ,
				        new DataType[] {DataType.STRING}
				        );

				    List<Object[]> results = rawResults.getResults();
				    
				    result = new ArrayList<Topic>();
				    
				    for (Object[] row : results) {
				      String topicId = (String) row[0];
				      topic = daoTopic.queryForId(topicId);
				      result.add(topic);
				    }
		} catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}
		
		return result;
	}
	
	/**
	 * Same pattern, but selects topics that have at least one attempted question answered wrongly.
	 */
	public static ArrayList<Topic> getIncorrectTopics(DatabaseHelper helper) {
		
		ArrayList<Topic> result = null;
		
		try {
			Dao<Topic, String> daoTopic = helper.getTopicDao();

			Topic topic;
			GenericRawResults<Object[]> rawResults =
				    daoTopic.queryRaw(
				        "select a.id from topic a where exists (select 1 from question b where a.id=b.topic_id and b.attempted = 1 and b.correct = 0) order by a.updated_ts desc " 
				        ,
				        new DataType[] {DataType.STRING}
				        );

				    List<Object[]> results = rawResults.getResults();
				    
				    result = new ArrayList<Topic>();
				    
				    for (Object[] row : results) {
				      String topicId = (String) row[0];
				      topic = daoTopic.queryForId(topicId);
				      result.add(topic);
				    }
		} catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}
		
		return result;
	}
	
	/**
	 * Returns null both when no row has this id and when the query fails.
	 */
	public static Topic getById(DatabaseHelper helper, String id) 
	{
		Topic result = null;
		try {
			Dao<Topic, String> daoTopic = helper.getTopicDao();

			result = daoTopic.queryForId(id);
		} catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}
		
		return result;
	}
	
	/**
	 * A missing topic is built with the given id and has the DAO attached so that save works on
	 * it. It is written only when auto_save is true; otherwise the caller gets an unsaved object.
	 */
	public static Topic getOrCreateById(DatabaseHelper helper,String id, Boolean auto_save) {
		Topic result = null;
		try {
			result = getById(helper, id);
			if (result == null)	{
				result = new Topic(id);
				Dao<Topic, String> daoTopic = helper.getTopicDao();
				result.setDao(daoTopic);
				if (auto_save)
					result.save();				
			}
		} catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}
		return result;
	}
	
	/**
	 * Counts starred questions of this topic. Returns -1 on an SQLException.
	 */
	public int getNumberOfStarred(DatabaseHelper helper) {
		int result = -1;

		try {
			Dao<Question, String> questionDao = helper.getQuestionDao();

			GenericRawResults<Object[]> rawResults = questionDao
					.queryRaw("select count(*) from question where starred = 1 "
							+ "and topic_id = ?",
							new DataType[] { DataType.INTEGER },
							this.getId());

			Integer countInteger = (Integer) rawResults.getResults().get(0)[0];
		
			result = countInteger.intValue();
		} catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}
		return result;
	}

	/**
	 * Counts attempted questions answered wrongly. Returns -1 on an SQLException.
	 */
	public int getNumberOfIncorrect(DatabaseHelper helper) {
		int result = -1;
		
		try {
			Dao<Question, String> questionDao = helper.getQuestionDao();

			GenericRawResults<Object[]> rawResults = questionDao.queryRaw(
					"select count(*) from question where attempted = 1 "
					+ "and correct = 0 "
							+ "and topic_id = ?"
							, new DataType[] { DataType.INTEGER }
							, this.getId()
							);

			Integer countInteger = (Integer) rawResults.getResults().get(0)[0];
			result = countInteger.intValue();
		} catch (SQLException ex) {
			MeldenorLog.Log(ex);
		}
		return result;
	}
	
	/**
	 * Formats updated_ts in the device's default locale. Returns an empty string when updated_ts
	 * was never set.
	 */
	public String getStrLastUpdated(DatabaseHelper helper) {
		
		String result = "";
		
	
		if (this.updated_ts != null)
			result = this.updated_ts.toLocaleString();
		
				
		return result;	
	}	

	public void playStarted() {
		// Only the first call opens a session. Repeated calls before playEnded keep the original
		// start time.
		if (this.playStartedMS == 0) {
			this.playStart = new Date();
			this.playStartedMS = this.playStart.getTime();
		}
	}
	
	public void playEnded() {
		if (this.playStartedMS > 0) {
			this.playEnd = new Date();
			
			// Uses the stored millisecond start rather than playStart, so only the guard field
			// needs resetting.
			Long msPlayed = this.playEnd.getTime() - this.playStartedMS;
			
			// Adding 500 before the division rounds to the nearest second. For example, 1499 ms
			// adds 1 and 1500 ms adds 2.
			this.total_seconds_played += (msPlayed + 500) / 1000;
			
			// Closing the session here means a second playEnded without a new playStarted adds
			// nothing.
			this.playStartedMS = 0l;
			
			try {
				this.save();
			} catch (SQLException e) {
				MeldenorLog.Log(e);
			}
		}		
	}
	
		
	
	public void prepareNextQuestions(DatabaseHelper helper) {
		// Updated before each step that can fail, so the catch-all at the end can log which step
		// was running.
		String nullCulprit = "";
		try {			
			// This is the batch size: at most this many new questions per call, and also the
			// look-ahead kept beyond the answered count.
			int number_of_preload = 20;
			
			// Once all_ready is set, the whole method does nothing.
			if ( !isAllReady()) {			
				nullCulprit = "mLoader or MyApp.mLoader";
				LoadFile mLoader = MyApp.mLoader;
				nullCulprit = "mLoader.loadJsonFile...";
				JsonNode jsonNode = mLoader.loadJsonFile(this.getFileStorageDir(), "topic.json");
			
		
				Boolean all_loaded = false;
				nullCulprit = "(getNumberOfAnswered(helper) + number_of_preload) > number_of_questions_loaded";
				// Loads more only when fewer than 20 loaded questions remain ahead of the answered
				// count. For example, with 15 answered and 30 loaded, 35 > 30 so it loads; with 5
				// answered, 25 is not above 30 so it skips.
				if ((this.getNumberOfAnswered(helper) + number_of_preload) > number_of_questions_loaded) {
			        			    
			    Iterator<JsonNode> questions = null;
				    
				    JsonNode questionsNode = jsonNode.get("questions");
				    if(questionsNode != null)
				    {
				    	questions = questionsNode.getElements();				    	
				    }
				    
				    if(questions == null)
				    {
				    	MeldenorLog.Log("e", "Topic", "prepareNextQuestions", null, "No questions found, Topic= " + getId() + " jsonNode= " + jsonNode.toString());
				    }
			    
			    String question_id;
			    JsonNode questionJson;
			    Question question;
			    // the questions after the priority ones are numbered on from them
			    int question_number = jsonNode.get("priority").get("questions").size(), num_loaded = 0;
			    
				    while (questions != null && questions.hasNext()) {
				      questionJson = questions.next();
				      nullCulprit = "question_number or number_of_questions_loaded";
				      question_number++;
				      // Skips questions already loaded. For example, with 5 priority questions and
				      // 12 loaded, the first regular element becomes number 6 and is skipped. The
				      // seventh regular element becomes 13 and is the first one loaded.
				      if (question_number <= number_of_questions_loaded)
				      	continue;
				      nullCulprit = "String question_id = questionJson.get('id').getTextValue();";
				      question_id = questionJson.get("id").getTextValue();
				      nullCulprit = "Question question = Question.getOrCreateByKey(helper, question_id, false);";
				      question = Question.getOrCreateByKey(helper, question_id, false);
				      
				      try {
				    	  question.updateWithJson(questionJson, this, question_number, true);
				      }
				      catch (SQLException ex) {
				    	  MeldenorLog.Log(ex);
				    	  // Returning here leaves number_of_questions_loaded unsaved, so the next
				    	  // call retries from the old position.
				    	  return;
				      }
				      
				      num_loaded++;
				      
				      if (num_loaded == number_of_preload)
				      	break;
				    }
			    
			    // If the loop ran to the end, question_number equals priority plus regular count.
			    // After a break it is the number of the last question loaded.
			    this.setNumberOfQuestionsLoaded(question_number);
			    
			    try {
			    	this.save();				    	
				} catch (SQLException ex) {
					MeldenorLog.Log(ex);
					return;
				}
			    
				// A full load is recognised only when the numbering reaches the total set by
				// updateFromJson. A call that skips loading because of the threshold leaves
				// all_loaded false.
				if (question_number == this.getNumberOfQuestions())
					all_loaded = true;						    
					
				}
			
				boolean error = false;
				// Remaining files are cached only once. The first failed download stops the loop
				// and leaves files_loaded false, so a later call retries the whole list.
				if ( !getFilesLoaded()) { 
					Iterator<JsonNode> files = null;
				
					JsonNode filesNode = jsonNode.get("files");
					if(filesNode != null)
					{
						files = filesNode.getElements();				    	
					}
				
					if(files == null)
					{
						MeldenorLog.Log("e", "Topic", "prepareNextQuestions", null, "No files found, Topic= " + getId() + " jsonNode= " + jsonNode.toString());
					}
											
					JsonNode file;
				
				
					while (files != null && files.hasNext()) {
						file = files.next();
				  
						nullCulprit = "Callable<Boolean> task2 = new CacheFileTask(file.getTextValue(), this.getFileStorageDir());";
						Callable<Boolean> task2 = new CacheFileTask(file.getTextValue(), this.getFileStorageDir());
						try {
							task2.call();
						} catch (Exception ex) {
							MeldenorLog.Log(ex);
							error = true;
							break;
						}
					}
			
					if ( !error)
					{
						this.setFilesLoaded(true);
					
						try {
							this.save();						
						} catch (SQLException ex) {
							MeldenorLog.Log(ex);
						}
					}
				}
			
			
				// all_ready is set only in a call that both reached the last question and had no
				// file error in that call.
				if (all_loaded && !error) {
				
					this.setAllReady(true);				
				
					try {
						this.save();
					} catch (SQLException ex) {
						MeldenorLog.Log(ex);
					}
				}
			}
		}		
		catch (Exception ex) {
			MeldenorLog.Log("e", "Topic", "prepareNextQuestions", null, "look at "+ nullCulprit +" regarding:"+ ex.getLocalizedMessage());
		}
	}
	
	
	@DatabaseField
	private Boolean silver_trophy = false;
	
	/**
	 * A null stored value reads as false.
	 */
	public Boolean getSilver_trophy() {
		return this.silver_trophy != null ? this.silver_trophy : false;
	}

	public void setSilver_trophy(Boolean silver_trophy) {
		// The sync flag is cleared only when the value actually differs, so setting the same value
		// leaves the row synced.
		if (silver_trophy != this.silver_trophy) {
			this.silver_trophy = silver_trophy;
			this.synced = false;
		}							 		
	}

	@DatabaseField
	private Boolean gold_trophy = false;

	public Boolean getGold_trophy() {
		return this.gold_trophy != null ? this.gold_trophy : false;
	}

	public void setGold_trophy(Boolean gold_trophy) {
		if (gold_trophy != this.gold_trophy) {
			this.gold_trophy = gold_trophy;
			this.synced = false;
		}
	}

	@DatabaseField
	private Boolean user_liked_topic;

	public Boolean getUser_liked_topic() {
		return user_liked_topic;
	}

	/**
	 * Same rule as the trophy setters: synced is cleared only when the value differs. Unlike them,
	 * the getter may return null.
	 */
	public void setUser_liked_topic(Boolean user_liked_topic) {
		if (user_liked_topic != this.user_liked_topic) {
			this.user_liked_topic = user_liked_topic;
			this.synced = false;
		}
	}
	
	public int getLast_modified() {
		return last_modified;
	}

	public void setLast_modified(int last_modified) {
		this.last_modified = last_modified;
	}

	public void refreshFromNewTopicJson(Context appContext, DatabaseHelper helper) {
		// Reads topic.json through a new LoadFile rooted at Config.fileStorageFullPath, whereas
		// prepareNextQuestions uses MyApp.mLoader. If no JSON node is returned, nothing changes.
		String fileName = "topic.json";
	     String dirname = "topics/" + this.getId() + "/";
				LoadFile myloadFile = new LoadFile(Config.fileStorageFullPath, appContext);
				JsonNode tnode = myloadFile.loadJsonFile(dirname,fileName);
				if (tnode!= null)
				{
					try {
						updateFromJson(tnode, helper, appContext);
					} catch (Exception e) {						
						MeldenorLog.Log("e", "Topic", "refreshFromNewTopicJson", appContext, e);
					}
				}				
	}

	
	/**
	 * Does nothing unless awaitingReloadFromJson is set. The flag is cleared at the start, and the
	 * save near the end writes that change along with everything else. Any exception abandons the
	 * remaining steps and is logged.
	 */
	private void updateFromJson(JsonNode tnode, DatabaseHelper helper, Context context){
		if (this.getAwaitingReloadFromJson())
		try {
			this.setAwaitingReloadFromJson(false);
			setName(JsonUtils.toString(tnode.get("name")));
			setDesc(JsonUtils.toString(tnode.get("desc")));
			setUrlIcon(JsonUtils.toString(tnode.get("url_icon")));
			// lessons have an extra layer of text nested underneath them " {"content": {"text":"html text...
				JsonNode mylesson= tnode.get("lesson");
				if (mylesson != null)
				{
					String lessonText = JsonUtils.toString(mylesson.get("text"));
					Log.d("lesson",lessonText);
					setLesson(lessonText);
				}
				else
					setLesson(null);
			
			// last_modified is copied from the JSON as given.
			setLast_modified(JsonUtils.toInt(tnode.get("last_modified")));
			
			 Callable<Boolean> icon_task = new CacheFileTask(this.getUrlIcon(), this.getFileStorageDir());
			 // download and save the icon to cache.
			 icon_task.call();
			 //prep for summary screen.
			 this.setSummaryReady(true);
			
			 // Priority questions and files are required here. Missing arrays throw, and the
			 // exception goes to the catch below.
			 Iterator<JsonNode> questions = tnode.get("priority").get("questions").getElements();
		     Iterator<JsonNode> files = tnode.get("priority").get("files").getElements();
		     int num_of_done = 0;
			
		    
		     // Priority files are cached synchronously and one at a time. A failing download
		     // throws out of the whole update.
		     while (files.hasNext()) {
					
			      JsonNode file = files.next();
				  Callable<Boolean> task2 = new CacheFileTask(file.getTextValue(), this.getFileStorageDir());				  
				  task2.call();
				  num_of_done++;
					    
			}
		     
		     String question_id;
		      JsonNode questionJson;
		      Question question;
		      int question_number = 0;		      
		      // All of this topic's question rows are removed before the priority questions are
		      // rewritten, so questions dropped from the JSON do not remain. Priority questions
		      // then take numbers 1 to P.
		      boolean deleted = deleteAllMyQuestions(helper,helper.getWritableDatabase());
		      while (questions.hasNext()) {
		         questionJson = questions.next();
		         question_id = questionJson.get("id").getTextValue();
		        			        
		        
		         question_number++;
		         question = Question.getOrCreateByKey(helper, question_id, false);
		         question.updateWithJson(questionJson, this, question_number, true);         
		         num_of_done++;
		      }
		      
		      
		      // Regular questions are refreshed only while a row already exists for their key. The
		      // loop stops at the first missing one, so question_number ends at P plus the number
		      // refreshed. prepareNextQuestions later resumes from that point.
		      if (deleted) {

		        questions = tnode.get("questions").getElements();
		        int current_number = question_number;
		        
		        while (questions.hasNext()) {
		        	current_number++;
		        	questionJson = questions.next();
		        	question_id = questionJson.get("id").getTextValue();
		        	question = Question.getByKey(helper, question_id);
		        	
	        		if (question == null)
	        			break;	        	
				 
		        		question.updateWithJson(questionJson, this, current_number, true);
					  
					  question_number++;
		        }
		      }
			  this.setNumberOfQuestionsLoaded(question_number);
			
			// For example, 5 priority and 40 regular questions give a total of 45, which
			// prepareNextQuestions compares against to detect a complete load.
			this.setNumberOfQuestions(
					tnode.get("priority").get("questions").size() + tnode.get("questions").size()
				);
			
			
			this.setAuthorMessage(JsonUtils.toString(tnode.get("author_message")));

			this.setAuthorLink(JsonUtils.toString(tnode.get("author_link")));

			this.setAd(JsonUtils.toBoolean(tnode.get("ad")));

			this.setShuffleAnswers(JsonUtils.toBoolean(tnode.get("shuffle_answers")));
							
			
			// Resetting files_loaded and all_ready makes prepareNextQuestions cache the regular
			// files again and recheck completion for the new content.
			this.setPriorityReady(true);
			this.setFilesLoaded(false);
			this.setAllReady(false);
			this.save();
			// load the next questions from the state just saved
			if (deleted)
				this.prepareNextQuestions(helper);
			Log.d("Topic", "Updated topic " + this.getId() + " from json");
			

		} catch (Exception e) {			
			MeldenorLog.Log("e", "Topic", "updateFromJson", context, e);
		}
	
	}
	/**
	 * Uses the raw SQLiteDatabase with the id bound as a parameter. Returns true only when db is
	 * non-null and the statement did not throw.
	 */
	private boolean deleteAllMyQuestions(DatabaseHelper helper, SQLiteDatabase db){
		boolean result = false; 
		String sql ="";
		try {	
			 sql = "delete from question where topic_id = ?";
			if(db != null)
			{
				db.execSQL(sql, new Object[] { this.getId() });
				
			result = true;
			}
		}
		catch (Exception ex) {
			MeldenorLog.Log("e", "Topic", "deleteAllMyQuestions", null, ex);
		}	
		return result;
	}
	
	public Boolean getAwaitingReloadFromJson() {
		return (awaitingReloadFromJson == null) ? false : awaitingReloadFromJson;
	}
	/**
	 * Only logs; unlike the trophy setters, it leaves synced unchanged. The log line carries at
	 * most the first 20 characters of desc.
	 */
	public void setAwaitingReloadFromJson(Boolean awaitingReloadFromJson) {
		this.awaitingReloadFromJson = awaitingReloadFromJson;
		String desc = this.getDesc();
		// short preview of the description, clamped to its length
		String descPreview = (desc == null) ? "" : desc.substring(0, Math.min(20, desc.length()));
		Log.d("Topic", descPreview + " set awaiting reload = " + this.getAwaitingReloadFromJson());
	}
	public Date getUpdated_ts() {
		return updated_ts;
	}	
}
