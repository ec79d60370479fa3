/*
 * Billing stand-in (no store exists here; billing services are not rebuilt): billing is reported unsupported and a
 * purchase request answers unpaid (requestPurchase returns false, so the app shows its "billing problem" dialog).
 * Only a test's own call to BillingService.allowTestPurchase(sku) makes the next request for that SKU succeed.
 */
package com.meldenor.a.v5.single.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PurchaseDatabase {
	private static final String TABLE = "purchased";
	private final SQLiteOpenHelper mHelper;

	public PurchaseDatabase(Context context) {
		mHelper = new SQLiteOpenHelper(context, "purchase.db", null, 1) {
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id TEXT PRIMARY KEY)");
			}

			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public Cursor queryAllPurchasedItems() {
		return mHelper.getReadableDatabase().query(TABLE, new String[] { "_id" }, null, null, null, null, null);
	}

	void insertPurchase(String productId) {
		ContentValues values = new ContentValues();
		values.put("_id", productId);
		mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void close() {
		mHelper.close();
	}
}
