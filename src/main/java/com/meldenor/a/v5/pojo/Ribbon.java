/*
 * An ORMLite table row holding a name and an integer position, on top of the id from DBModel.
 */
package com.meldenor.a.v5.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Ribbon extends DBModel {

	@DatabaseField
	private String name;

	@DatabaseField
	private int position;

	/**
	 * ORMLite needs a no-argument constructor to build the rows it reads.
	 */
	public Ribbon() {
	}

	public Ribbon(String newId) {
		setId(newId);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
