package com.quavazo.comomail.domain;

/**
 * A reply template: a name and the text that is pasted.
 */
public class TemplateDomain extends AbstractDomain {

	private static final long serialVersionUID = 1L;

	private String name;
	private String body;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

}
