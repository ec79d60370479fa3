/*
 * Persists one quiz question as a table row, holding its server content and the user's progress:
 * attempted, correct, starred, liked and selected choices. Choices are stored as raw JSON text and
 * parsed into Choice objects on each request. Selected choice keys live in a string column with a
 * lazily parsed list cache, which save writes back. updateWithJson merges server data and saves
 * only when a field differs. submitAnswer records the user's pick through save_as_user, whose
 * beforeSaveAsUser hook marks the row unsynced, timestamps it and saves the topic.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.ArrayListUtils;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

@DatabaseTable
public class Question extends DBModel{

	/**
	 * Starts at -1, so the first updateWithJson with any other number counts as a change.
	 */
	@DatabaseField 
	private int number = -1;
	
	@DatabaseField
	private Boolean attempted = false;
	
	@DatabaseField
	private Boolean starred = false;
	
	@DatabaseField
	private Boolean correct = false;
	
	@DatabaseField
	private Boolean like = null;
	
	@DatabaseField
	private String text;
	
	@DatabaseField
	private String type;

	@DatabaseField 
	private String explanation;
	
	@DatabaseField
	private String json_choices;
	
	@DatabaseField
	private String selected_choices;
	
	/**
	 * Starts as synced; beforeSaveAsUser switches it to not_synced so the user's changes can be
	 * told apart.
	 */
	@DatabaseField
	private int sync_status = DBModel.synced;
	
	@DatabaseField
	private Date updated_ts = null;
	
	@DatabaseField (foreign = true, foreignAutoRefresh = true)
	private Topic topic;

	/**
	 * Not a column. Null means the selected_choices string has not been parsed yet; save
	 * serializes this list back into that column.
	 */
	private ArrayList<String> selected_choices_list = null;
	
	/**
	 * Starts at -1.0 and is compared exactly against the server value in updateWithJson.
	 */
	@DatabaseField
	private double percent_correct = -1.0;

	public Question(){}
	
	public Question(String newId){
		setId(newId);
	}
	@Override
	public Dao.CreateOrUpdateStatus save() throws SQLException{
		// Writing the cached list back first ensures that choices added through addSelectedChoice
		// or getSelectedChoices reach the stored column.
		selected_choices = ArrayListUtils.listToString(selected_choices_list);		
		return super.save();
	}
	
	public Topic getTopic() {
		return topic;
	}
	
	public void setTopic(Topic topic) {
		this.topic = topic;
	}	
	
	public int getNumber(){
		return number;
	}
	
	public void setNumber(int number){
		this.number = number;
	}
	
	public String getText(){
		return text;
	}
	
	public void setText(String text){
		this.text = text;
	}
	
	public String getType(){
		return type;
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public String getExplanation(){
		return explanation;
	}
	
	public void setExplanation(String explanation){
		this.explanation = explanation;
	}
	
	public String getJsonChoices(){
		return json_choices;
	}
	
	public void setJsonChoices(String json_choices){		
		this.json_choices = json_choices;
	}
	
	public Boolean getAttempted(){
		return attempted;
	}
	
	public void setAttempted(Boolean attempted){
		this.attempted = attempted;
	}
	
	public Boolean getStarred(){
		return starred;
	}
	
	public void setStarred(Boolean starred){
		this.starred = starred;
	}

	public Boolean getCorrect(){
		return correct;
	}
	
	public Boolean getLike(){
		return like;
	}
	
	public void setLike(Boolean like){
		this.like = like;
	}
	
	public int getSyncStatus(){
		return sync_status;
	}
	
	public void setSyncStatus(int sync_status){
		this.sync_status = sync_status;
	}
	
	public Date getUpdatedTs(){
		return updated_ts;
	}
	
	public void setUpdatedTs(Date updated_ts){
		this.updated_ts = updated_ts;
	}
	
	public void setCorrect(Boolean correct){
		this.correct = correct;
	}
	
	public ArrayList<String> getSelectedChoices(){
		// The list returned is the cache itself, so a caller's edits to it are persisted by the
		// next save.
		if (selected_choices_list == null){
			selected_choices_list = ArrayListUtils.stringToList(selected_choices);
		}
		return selected_choices_list;
	}
	
	/**
	 * Null keys are ignored and duplicates are skipped by equals. For example, with [a], adding a
	 * leaves [a] and adding b gives [a, b].
	 */
	public void addSelectedChoice(String selected_choice){
		if (selected_choice != null) {
			if (selected_choices_list == null){
				selected_choices_list = ArrayListUtils.stringToList(selected_choices);
			}
			if (selected_choices_list.size() != 0) {
				boolean found = false;
				for (String c : selected_choices_list) {
					if (c.equals(selected_choice)) {
						found = true;
						break;
					}
				}
				if (!found) {
					selected_choices_list.add(selected_choice);
				}
			} else {
				selected_choices_list.add(selected_choice);
			}
		}
	}
	
	public double getPercentCorrect(){
		return percent_correct;
	}
	
	public void setPercentCorrect(double percent_correct){
		this.percent_correct = percent_correct;
	}
	
	/**
	 * Re-parses json_choices on every call. Each element's id, text, image, correct and
	 * percent_in_question become one Choice; the text is cleaned for the database. A parse
	 * IOException yields an empty list.
	 */
	public ArrayList<Choice> getChoices() {
		JsonNode json = null;
		try {
			json = JsonUtils.mapper().readValue(getJsonChoices(), JsonNode.class);
		} catch (IOException ex) {
			MeldenorLog.Log(ex);
			return new ArrayList<Choice>();
		}
		ArrayList<Choice> ret = new ArrayList<Choice>();
		Iterator<JsonNode> choices = json.getElements();
		while (choices.hasNext()) {
			JsonNode choice = choices.next();
			Choice c = new Choice();
			c.setQuestion(this);
			c.setKey(JsonUtils.toString(choice.get("id")));
			c.setText(StringUtils.cleanForDB(JsonUtils.toString(choice.get("text"))));
			c.setImage(JsonUtils.toString(choice.get("image")));
			c.setCorrect(JsonUtils.toBoolean(choice.get("correct")));
			c.setPercentInQuestion(JsonUtils.toDouble(choice.get("percent_in_question")));
			ret.add(c);
		}
		// With shuffling on, the order can differ between calls, so positions in one returned list
		// do not match another.
		if (topic.getShuffleAnswers()) {
			Collections.shuffle(ret);
		}
		return ret;
	}
	
	/**
	 * Counts choices flagged correct; the count does not depend on the shuffled order.
	 */
	public int getNumberOfCorrectChoices() {
		int result = 0;
		ArrayList<Choice> choices = getChoices();
		if (choices != null) {
			for (Choice c : choices) {
				if (c.getCorrect()) {
					result++;
				}
			}
		}
		return result;
	}
	
	/**
	 * Each submission overwrites correct with this choice's flag and adds its key to the selected
	 * keys, so repeated answers accumulate keys while correct reflects only the latest one.
	 */
	public void submitAnswer(Choice choice) throws SQLException {
		setAttempted(true);
		setCorrect(choice.getCorrect());
		addSelectedChoice(choice.getKey());
		save_as_user();
	}

	@Override
	protected void beforeSaveAsUser() throws SQLException {
		// Marking unsynced and timestamping here, then saving the topic as user, carries the
		// user's change up to the topic as well.
		sync_status = DBModel.not_synced;
		updated_ts = new Date();
		topic.save_as_user();
	}
	
	/**
	 * Returns null both when no row has this id and when the query throws.
	 */
	public static Question getByKey(DatabaseHelper helper, String id) {
		Question question = null;
		try{
			Dao<Question, String> questionDao = helper.getQuestionDao();
			question = questionDao.queryForId(id);
		}catch(SQLException ex){
			MeldenorLog.Log(ex);
		}
		return question;
	}
	
	/**
	 * A missing question is created with this id and the question DAO, and is saved only when
	 * autosave is true; otherwise the caller gets an unsaved object.
	 */
	public static Question getOrCreateByKey(DatabaseHelper helper, String id, Boolean autosave) {
		Question question = null;
		try{
			question = getByKey(helper, id); 
			if (question == null){
				Dao<Question, String> questionDao = helper.getQuestionDao();
				question = new Question(id);
				question.setDao(questionDao);
				if (autosave) {
					question.save();
				}
			}
		}catch(SQLException ex){
			MeldenorLog.Log(ex);
		}
		return question;
	}
	
	/**
	 * A null-safe inequality: two nulls are unchanged, one null is changed, and otherwise the
	 * strings are compared with equals.
	 */
	public static boolean ischanged(String s1, String s2){
		if (s1 == null && s2 == null){
			return false;			
		}else if (s1 == null && s2 != null){
			return true;
		}else if (s1 != null && s2 == null){
			return true;
		}else{
			return !s1.equals(s2);
		}	
	}
	
	/**
	 * An existing topic is never replaced; it is set only when none is held. The explanation is
	 * read from the nested explanation.text and becomes null when the explanation node is absent.
	 * Choices are compared as serialized JSON text. When save_if_changed is false, the caller must
	 * save any changes.
	 */
	public void updateWithJson(JsonNode json, Topic topic, int number, boolean save_if_changed) throws SQLException {
		boolean updated = false;
		if (this.topic == null) {
			updated = true;
			setTopic(topic);
		}
		if (this.number != number) {
			updated = true;
			this.number = number;
		}
		if (ischanged(getType(), JsonUtils.toString(json.get("type")))) {
			updated = true;
			setType(JsonUtils.toString(json.get("type")));
		}
		
		if (ischanged(getText(), JsonUtils.toString(json.get("text")))) {
			updated = true;
			setText(JsonUtils.toString(json.get("text")));
		}
		
		String explanation = null;
		if (json.get("explanation") != null) {
			explanation = JsonUtils.toString(json.get("explanation").get("text"));
		}
		
		if (ischanged(getExplanation(), explanation)) {
			updated = true;
			setExplanation(explanation);
		}
		if (getPercentCorrect() != JsonUtils.toDouble(json.get("percent_correct"))){
			updated = true;
			setPercentCorrect(JsonUtils.toDouble(json.get("percent_correct")));
		}
		
		if (ischanged(getJsonChoices(), json.get("choices").toString())) {
			updated = true;
			setJsonChoices(json.get("choices").toString());
		}
		if (updated && save_if_changed){
			save();
		}
		
	}
		
	/**
	 * Stripped text longer than 90 characters is cut to its first 79 plus "...": a 100-character
	 * text becomes 82 characters, while a text of 85 characters stays whole. The share link with
	 * this id and the tag are then appended.
	 */
	public String getTweetText(Context context){		
		String questionTextRaw = StringUtils.stripHTML(getText());
		
		if (questionTextRaw != null && questionTextRaw.length()>90){			
			questionTextRaw = questionTextRaw.substring(0, 79)+"...";				
		}
		
		return questionTextRaw+" http://share.example/q/"+getId()+" #quizapp";		
	}
	
	/**
	 * Unlike the tweet text, no truncation is applied.
	 */
	public String getFacebookText(Context context){
		String questionTextRaw = StringUtils.stripHTML(getText());
		
		return questionTextRaw+" http://share.example/q/"+getId()+" #quizapp";		
	}
	
	public String getEmailText(Context context){
		return getFacebookText(context);
	}
}
