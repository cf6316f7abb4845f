/*
 * One chat row's JSON or, when isLoader is set, the trailing loader row.
 */
package com.ixrilor.randomvideochat;

import org.json.JSONObject;

class MessagesItem {
    public Boolean isLoader = false;
    public JSONObject json = new JSONObject();
}
