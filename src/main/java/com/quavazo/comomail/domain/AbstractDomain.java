package com.quavazo.comomail.domain;

import java.io.Serializable;

/**
 * Base of the stored records: the row id.
 */
public abstract class AbstractDomain implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

}
