/*
 * Same message fields as ChatTextItem, except type is held as a string defaulting to "0".
 */
package com.ixrilor.randomvideochat;

class ChatTextItemString {

	public String id = "";
	public String user_id = "";
	public String recipient_id = "";
	public String time = "";
	public String from = "";
	public String type = "0";
	public String message = "";
	public String picture = "";
	public String aws = "";
	public boolean must_show_date = false;

	public ChatTextItemString() {
		super();
	}
}
