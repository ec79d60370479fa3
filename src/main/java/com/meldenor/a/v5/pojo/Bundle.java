/*
 * A persisted bundle record that is refreshed from a server JSON object. updateWithJson copies the
 * scalar fields and saves the row, then fetches or creates a Topic and a BundleTopic link for each
 * entry of "bundled_topics", numbered by array order. It returns false if the save or any topic or
 * link step fails, though the remaining entries are still processed.
 */
package com.meldenor.a.v5.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

@DatabaseTable
public class Bundle extends DBModel {
	
	@DatabaseField
	private String name;
	@DatabaseField
	private String desc;
	@DatabaseField
	private String url_icon;
	@DatabaseField
	private Boolean display_meldenor_link_on_home_sceen;
	@DatabaseField
	private Boolean display_meldenor_link_for_next_topic;
	@DatabaseField
	private int number_of_questions_before_displaying_meldenor_link;
	@DatabaseField
	private Boolean display_meldenor_link_on_search_screen;
	@DatabaseField
	private Boolean display_meldenor_link_banner;
	/**
	 * Defaults to false and is not set by updateWithJson, so a refresh keeps the stored flag of an
	 * existing row.
	 */
	@DatabaseField
	private Boolean ready = false;
	
	/**
	 * No-argument constructor for the ORM, which builds rows read from the database through it.
	 */
	public Bundle() {
	}
	
	/**
	 * Creates a bundle with the given id; BundleLoader uses it when no row exists yet.
	 */
	public Bundle(String newId) {
		super();
		setId(newId);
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

	public String getUrlIcon() {
		return url_icon;
	}

	public void setUrlIcon(String url_icon) {
		this.url_icon = url_icon;
	}

	public Boolean getDisplayMeldenorLinkOnHomeSceen() {
		return display_meldenor_link_on_home_sceen;
	}

	public void setDisplayMeldenorLinkOnHomeSceen(Boolean display_meldenor_link_on_home_sceen) {
		this.display_meldenor_link_on_home_sceen = display_meldenor_link_on_home_sceen;
	}

	public Boolean getDisplayMeldenorLinkForNextTopic() {
		return display_meldenor_link_for_next_topic;
	}

	public void setDisplayMeldenorLinkForNextTopic(Boolean display_meldenor_link_for_next_topic) {
		this.display_meldenor_link_for_next_topic = display_meldenor_link_for_next_topic;
	}

	public int getNumberOfQuestionsBeforeDisplayingMeldenorLink() {
		return number_of_questions_before_displaying_meldenor_link;
	}

	public void setNumberOfQuestionsBeforeDisplayingMeldenorLink(int number_of_questions_before_displaying_meldenor_link) {
		this.number_of_questions_before_displaying_meldenor_link = number_of_questions_before_displaying_meldenor_link;
	}

	public Boolean getDisplayMeldenorLinkOnSearchScreen() {
		return display_meldenor_link_on_search_screen;
	}

	public void setDisplayMeldenorLinkOnSearchScreen(Boolean display_meldenor_link_on_search_screen) {
		this.display_meldenor_link_on_search_screen = display_meldenor_link_on_search_screen;
	}

	public Boolean getDisplayMeldenorLinkBanner() {
		return display_meldenor_link_banner;
	}

	public void setDisplayMeldenorLinkBanner(Boolean display_meldenor_link_banner) {
		this.display_meldenor_link_banner = display_meldenor_link_banner;
	}

	public Boolean getReady() {
		return ready;
	}

	public void setReady(Boolean ready) {
		this.ready = ready;
	}
	
	public boolean updateWithJson(JsonNode bundleObject, DatabaseHelper helper) {
		boolean ok = true;
		//set data and save
		this.setName(JsonUtils.toString(bundleObject.get("name")));
		this.setDesc(JsonUtils.toString(bundleObject.get("desc")));
		this.setUrlIcon(JsonUtils.toString(bundleObject.get("url_icon")));
		this.setDisplayMeldenorLinkOnHomeSceen(JsonUtils.toBoolean(bundleObject.get("display_meldenor_link_on_home_sceen")));
		this.setDisplayMeldenorLinkForNextTopic(JsonUtils.toBoolean(bundleObject.get("display_meldenor_link_for_next_topic")));
		this.setNumberOfQuestionsBeforeDisplayingMeldenorLink(JsonUtils.toInt(bundleObject.get("number_of_questions_before_displaying_meldenor_link")));
		this.setDisplayMeldenorLinkOnSearchScreen(JsonUtils.toBoolean(bundleObject.get("display_meldenor_link_on_search_screen")));
		this.setDisplayMeldenorLinkBanner(JsonUtils.toBoolean(bundleObject.get("display_meldenor_link_banner")));
		// Topics are only touched after the bundle row is saved; a failed save returns false with
		// no topic work done.
		try {
			this.save();
		}catch(SQLException e){
			MeldenorLog.Log(e);
			ok = false;
		}
		
		//update topics
		if (ok){
			Iterator<JsonNode> itr = bundleObject.get("bundled_topics").getElements();
			// pos counts every entry, including failed ones, so positions follow array order: for
			// entries A, B and C where B's topic is null, A gets 0, C gets 2 and the method
			// returns false.
			int pos = 0;
			while(itr.hasNext()){
				JsonNode topicObject = itr.next();
				String id = JsonUtils.toString(topicObject.get("topic_id"));
				Topic topic = Topic.getOrCreateById(helper, id, true);
				// A null topic marks the update as failed, but the loop goes on to the next entry.
				if (topic == null){
					ok = false;
				}else{
					int freeQuestions = JsonUtils.toInt(topicObject.get("number_of_free_questions"), 999999);
					String android_product_id = JsonUtils.toString(topicObject.get("android_product_id"));
					BundleTopic bundleTopic = BundleTopic.getOrCreateBy(helper, this, topic, pos, android_product_id, freeQuestions);
					if (bundleTopic == null){
						ok = false;
					}
				}
				pos ++;
			}
		}
		return ok;
	}

}
