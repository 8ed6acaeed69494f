package com.pelvetro.lm;

import com.pelvetro.util.KVLine;

/**
 * A live-update notice: "key=value" lines such as "build=<newer build>" and "guitext=<notice>".
 */
public class LiveUpdate extends KVLine {

	public LiveUpdate(String sText) {
		super(sText, "\r\n");
	}
}
