/*
 * Persisted by ORMLite as a row that places one Topic on one Ribbon at a position, with a removing
 * flag.
 */
package com.meldenor.a.v5.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class RibbonTopic extends DBModel {

	/**
	 * Stays -1 until setPosition is called.
	 */
	@DatabaseField
	private int position = -1;
	
	/**
	 * When ORMLite reads this row, it loads the whole Topic, while ribbon holds only its id until
	 * it is refreshed.
	 */
	@DatabaseField (foreign = true, foreignAutoRefresh = true)
	private Topic topic;
	
	@DatabaseField (foreign = true)
	private Ribbon ribbon;
	
	@DatabaseField
	private Boolean removing = false;
	
	/**
	 * ORMLite builds rows through a no-argument constructor.
	 */
	public RibbonTopic(){}
	
	public RibbonTopic(String newId){
		setId(newId);
	}
	
	public int getPosition(){
		return position;
	}
	
	public void setPosition(int position){
		this.position = position;
	}
	
	public Topic getTopic(){
		return topic;
	}
	
	public void setTopic(Topic topic){
		this.topic = topic;
	}
	
	public Ribbon getRibbon(){
		return ribbon;
	}
	
	public void setRibbon(Ribbon ribbon){
		this.ribbon = ribbon;
	}
	
	public Boolean getRemoving(){
		return removing;
	}
	
	public void setRemoving(Boolean removing){
		this.removing = removing;
	}
	
}
