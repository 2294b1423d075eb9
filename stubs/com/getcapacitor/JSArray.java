// Stand-in for Capacitor's Android runtime (see README): a JSON array sent to the web UI.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
