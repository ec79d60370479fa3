/*
 * Persists a numbered, named pathway linked to a topic, with a last-updated timestamp, as an
 * ORMLite table row. Static helpers read pathways above a number threshold or newest-first, and
 * prune all but the most recent ones. Query failures are logged, and the query helpers then return
 * null instead of a list.
 */
package com.meldenor.a.v5.pojo;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class Pathway extends DBModel{


	@DatabaseField
	private int number;

	@DatabaseField
	private String name;
	
	@DatabaseField
	private Date updated_ts = null;
	
	@DatabaseField (foreign = true, foreignAutoRefresh = true)
	private Topic topic;

	public Pathway(){
		
	}
	
	public Pathway(String newId){
		setId(newId);
	}

	public Topic getTopic(){
		return topic;
	}
	
	public void setTopic(Topic topic){
		this.topic = topic;
	}
	
	public int getNumber(){
		return number;
	}
	
	public void setNumber(int number){
		this.number = number;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	

	/**
	 * Stamping the current time matters because getRecentPathways orders by updated_ts, and
	 * cleanupOldPathways keeps only the first rows of that order.
	 */
	public void updatedNow(){
		setUpdated_ts(new Date());
	}
	
	/**
	 * The comparison is strict and sorted ascending: with min_number 3, rows numbered 4, 5, 6 come
	 * back in that order and 3 is excluded.
	 */
	public static List<Pathway> getPathways(DatabaseHelper helper, int min_number){
		List<Pathway> list = null;
		try{
			Dao<Pathway, String> dao = helper.getPathwayDao();
			QueryBuilder<Pathway, String> query = dao.queryBuilder();
			query.where().gt("number", min_number);
			query.orderBy("number", true);
			list = dao.query(query.prepare());
			
		}catch(SQLException ex){
			MeldenorLog.Log(ex);
		}
		return list;
	}
	

	/**
	 * Sorted descending on updated_ts, so index 0 is the most recently stamped pathway; at most
	 * maxRows rows are returned.
	 */
	public static List<Pathway> getRecentPathways(DatabaseHelper helper, int maxRows) {
		List<Pathway> list = null;
		try{
			Dao<Pathway, String> dao = helper.getPathwayDao();
			QueryBuilder<Pathway, String> query = dao.queryBuilder();
			query.limit(maxRows);
			query.orderBy("updated_ts", false);
			list = dao.query(query.prepare());
			
		}catch(SQLException ex){
			MeldenorLog.Log(ex);
		}
		return list;
	}
	
	/**
	 * Deletes every pathway from index numberToLeave onward in the newest-first list. For example,
	 * with 5 rows and numberToLeave 2, positions 2, 3 and 4 are deleted and the two most recent
	 * remain. If the query failed and returned null, nothing is deleted.
	 */
	public static void cleanupOldPathways(DatabaseHelper helper, int numberToLeave) {
		List<Pathway> pathways = getRecentPathways(helper, 99999);
		
		if (pathways != null) {
			int size = pathways.size();
			if (size > numberToLeave) {
				for (int pos = numberToLeave; pos < size; ++pos) {
					deletePathway(helper, pathways.get(pos));
				}
			}
		}
	}
	
	/**
	 * A failed delete is only logged, so cleanupOldPathways carries on with the remaining
	 * pathways.
	 */
	private static void deletePathway(DatabaseHelper helper, Pathway pathway) {
		if (pathway != null) {
			try {
				pathway.delete();
			} catch (SQLException e) {
				MeldenorLog.Log("e", "Pathway", "Error deleting pathway", null, e);
			}
		}
	}
	
	public Date getUpdated_ts(){
		return updated_ts;
	}
	
	public void setUpdated_ts(Date updatedTs){
		updated_ts = updatedTs;
	}
}
