/*
 * One chat message as public fields; the adapter shows message when type is 0 and picture
 * otherwise.
 */
package com.ixrilor.randomvideochat;

class ChatTextItem {

	public String id = "";
	public String user_id = "";
	public String recipient_id = "";
	public String time = "";
	public String from = "";
	public int type = 0;
	public String message = "";
	public String picture = "";
	public String aws = "";
	public boolean must_show_date = false;

	public ChatTextItem() {
		super();
	}
}
