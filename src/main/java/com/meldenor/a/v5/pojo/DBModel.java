/*
 * Serves as the base class for ORMLite entities keyed by a string id. save runs createOrUpdate
 * through the entity's dao, inserting or updating by id, and save_as_user runs the
 * beforeSaveAsUser hook first.
 */
package com.meldenor.a.v5.pojo;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;

import java.sql.SQLException;

public abstract class DBModel extends BaseDaoEnabled {
	
	public static int synced = 1;
	public static int not_synced = 3;

    @DatabaseField (id=true)
	private String id;

    public String getId() {
		return id;
	}

	protected void setId(String id) {
		this.id = id;
	}
	
	public Dao.CreateOrUpdateStatus save() throws SQLException {
        // Objects made with new have no dao until setDao is called, as BundleTopic.getOrCreateBy
        // does.
        if (dao == null) {
            throw new RuntimeException("no dao is set");
        }
        return dao.createOrUpdate(this);
    }
	
	public Dao.CreateOrUpdateStatus save_as_user() throws SQLException {
    	beforeSaveAsUser();
        return save();
    }
	
	/**
	 * This is empty by default, so save_as_user behaves like save unless a subclass overrides it;
	 * an exception thrown here stops the save.
	 */
	protected void beforeSaveAsUser() throws SQLException {
	}
	
	
}
