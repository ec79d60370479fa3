/*
 * Stores in ORMLite the link between a Bundle and a Topic, with the topic's position, store
 * product id, free-question count, promo-dialog marker and locked flag. getOrCreateBy keys each
 * row as bundleId_topicId. It inserts a new row with the lock taken from the product id, or
 * rewrites only position, product id and free count when any of them differ, so an existing locked
 * value and promo marker are kept.
 */
package com.meldenor.a.v5.pojo;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.ObjectUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;

@DatabaseTable
public class BundleTopic extends DBModel {
	
	@DatabaseField
	private int position;
	
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Bundle bundle;
	
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Topic topic;
	
	@DatabaseField
	private String android_product_id;
	
	/**
	 * -1 is the default when no free-question count has been stored.
	 */
	@DatabaseField
	private int number_of_free_questions = -1;
	
	@DatabaseField
	private  int promo_dialog_last_shown_at_question_number = -1;
	
	/**
	 * Rows start locked unless getOrCreateBy decides otherwise.
	 */
	@DatabaseField
	private boolean locked = true;
	
	public BundleTopic() {
	}
	
	/**
	 * Used only by getOrCreateBy, so new rows always carry the composite id.
	 */
	private BundleTopic(String newId) {
		super();
		setId(newId);
	}
	
	public static BundleTopic getOrCreateBy(DatabaseHelper helper, Bundle bundle, Topic topic, int position, String android_product_id, int number_of_free_questions){
		// For example, bundle "b1" with topic "t7" gives id "b1_t7", so each pair maps to at most
		// one row.
		String id = bundle.getId() + "_" + topic.getId();
		BundleTopic bundleTopic = null;
		try {
			Dao<BundleTopic, String> dao = helper.getBundleTopicDao();
			bundleTopic = dao.queryForId(id);			
			if (bundleTopic == null){
				bundleTopic = new BundleTopic(id);
				// A row built with new has no dao, and save throws without one, so the dao must be
				// set before save.
				bundleTopic.setDao(dao);				
				bundleTopic.setBundle(bundle);
				bundleTopic.setTopic(topic);
				bundleTopic.setPosition(position);
				bundleTopic.setAndroidProductId(android_product_id);
				bundleTopic.setNumberOfFreeQuestions(number_of_free_questions);
				// A topic is locked only when it has a non-null, non-empty product id; free topics
				// start unlocked.
				boolean locked = (android_product_id != null && !android_product_id.equals("")) ? true:false;
				bundleTopic.setLocked(locked);
				
				bundleTopic.save();
			}else if (bundleTopic.getPosition() != position
					|| !ObjectUtils.eq(bundleTopic.getAndroidProductId(), android_product_id) 
					|| bundleTopic.getNumberOfFreeQuestions() != number_of_free_questions) {
				// This update path leaves locked and the promo marker untouched.
				bundleTopic.setPosition(position);
				bundleTopic.setAndroidProductId(android_product_id);
				bundleTopic.setNumberOfFreeQuestions(number_of_free_questions);
				bundleTopic.save();
			}		
		} catch (SQLException e){
			MeldenorLog.Log(e);
			// When the database fails, the method returns null rather than a half-saved object, so
			// callers must check for null.
			bundleTopic = null;
		}
		return bundleTopic;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public String getAndroidProductId() {
		return android_product_id;
	}

	public void setAndroidProductId(String android_product_id) {
		this.android_product_id = android_product_id;
	}

	public int getNumberOfFreeQuestions() {
		return number_of_free_questions;
	}

	public void setNumberOfFreeQuestions(int number_of_free_questions) {
		this.number_of_free_questions = number_of_free_questions;
	}	
	
	public int getPromo_dialog_last_shown_at_question_number() {
		return promo_dialog_last_shown_at_question_number;
	}

	public void setPromo_dialog_last_shown_at_question_number(int promoDialogLastShownAtQuestionNumber) {
		promo_dialog_last_shown_at_question_number = promoDialogLastShownAtQuestionNumber;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
