/*
 * Opens the app's SQLite database through ORMLite and hands out a DAO per entity, each keyed by a
 * String id. onCreate creates a table for every class in TABLES; onUpgrade does nothing and the
 * schema version stays 1. setupDbFromAsset does nothing once the database file exists, so it has
 * to run before the helper first opens the database to install a prebuilt copy. deleteDatabase
 * removes the file so the next open starts again.
 */
package com.meldenor.a.v5.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.meldenor.a.v5.pojo.Bundle;
import com.meldenor.a.v5.pojo.BundleTopic;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Pathway;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.Ribbon;
import com.meldenor.a.v5.pojo.RibbonTopic;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.AssetsUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/* The app's SQLite database (Config.dbName) with one table per entity. */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * A class added here gets its table only in a newly created database, since onCreate runs just
	 * once and onUpgrade is empty.
	 */
	private static final Class<?>[] TABLES = { Topic.class, Question.class, Pathway.class, Ribbon.class,
			RibbonTopic.class, Bundle.class, BundleTopic.class };

	public DatabaseHelper(Context context) {
		// Raising this version makes the framework call onUpgrade, which currently leaves the
		// schema unchanged.
		super(context, Config.dbName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				// The if-not-exists form lets onCreate succeed even when some tables are already
				// there.
				TableUtils.createTableIfNotExists(connectionSource, table);
			}
		} catch (SQLException e) {
			MeldenorLog.Log(e);
			// Rethrown unchecked so opening the database fails instead of going on with missing
			// tables.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	public Dao<Topic, String> getTopicDao() throws SQLException {
		return getDao(Topic.class);
	}

	public Dao<Question, String> getQuestionDao() throws SQLException {
		return getDao(Question.class);
	}

	public Dao<Pathway, String> getPathwayDao() throws SQLException {
		return getDao(Pathway.class);
	}

	public Dao<Ribbon, String> getRibbonDao() throws SQLException {
		return getDao(Ribbon.class);
	}

	public Dao<RibbonTopic, String> getRibbonTopicDao() throws SQLException {
		return getDao(RibbonTopic.class);
	}

	public Dao<Bundle, String> getBundleDao() throws SQLException {
		return getDao(Bundle.class);
	}

	public Dao<BundleTopic, String> getBundleTopicDao() throws SQLException {
		return getDao(BundleTopic.class);
	}

	public static void deleteDatabase(Context context) {
		context.deleteDatabase(Config.dbName);
	}

	/* copies a prebuilt database from the assets, if one is shipped, unless the app already has one */
	public static void setupDbFromAsset(Context context) {
		File db = context.getDatabasePath(Config.dbName);
		// An existing database is never overwritten, so a newer asset reaches only a fresh install
		// or a device after deleteDatabase.
		if (db.exists()) return;
		try (InputStream is = context.getAssets().open(Config.dbName)) {
			// The databases folder may not exist before the app first opens a database.
			db.getParentFile().mkdirs();
			try (OutputStream os = new FileOutputStream(db)) {
				AssetsUtils.copyFile(is, os);
			}
		} catch (Exception e) {
			// no prebuilt database in the assets, or the copy failed: leave no partial database
			db.delete();
		}
	}
}
