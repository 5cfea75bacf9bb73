/*
 * Holds the fields shared by records that have an operator, a student and replies. Also provides
 * the CATS category enum, the Reply sub-record parsed from JSON, and lookups from ints to
 * categories.
 */
package com.obnetor.yey.model;

import com.obnetor.yey.Funcs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DzWyBase {
	public int id;
	public Student stu = new Student();
	public int opUid = -1;
	public String opName;
	public String opAvatar;
	public Date opTime;
	public String title;
	public String content;
	public List<Reply> replies;

	// 没阅读的数量
	public int unread;

	public enum CATS {
		None("类型", 0), Dz("叮嘱", 1), Wy("喂药", 2);

		public String txt;
		public int val;

		CATS(String s, int v) {
			txt = s;
			val = v;
		}

	}

	/**
	 * Each key is read whenever it is present, with no null check. A JSONException stops the
	 * remaining reads but keeps the earlier ones.
	 */
	public static class Reply {
		public int id;
		public int opuid;
		public String opName;
		public String opAvatar;
		public Date opTime;
		public String content;
		public int oprole;

		public Reply() {

		}

		public Reply(JSONObject obj) {
			try {
				if (obj.has("id")) {
					id = obj.getInt("id");
				}
				if (obj.has("opavatar")) {
					opAvatar = obj.getString("opavatar");
				}
				if (obj.has("opname")) {
					opName = obj.getString("opname");
				}
				if (obj.has("content")) {
					content = obj.getString("content");
				}
				if (obj.has("opuid")) {
					opuid = obj.getInt("opuid");
				}
				if (obj.has("oprole")) {
					oprole = obj.getInt("oprole");
				}
				if (obj.has("optime")) {
					opTime = Funcs.longSec2Date(obj.getLong("optime"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Treats i as an ordinal and clamps negatives to 0: -5 gives None, 2 gives Wy, and 3 or more
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static CATS getCatI(int i) {
		int ii = i < 0 ? 0 : i;
		return CATS.values()[ii];
	}

	/**
	 * Matches on val rather than on ordinal, and returns None when nothing matches.
	 */
	public static CATS getCatByValue(int i) {
		int l = CATS.values().length;
		for (int k = 0; k < l; k++) {
			if (CATS.values()[k].val == i) {
				return CATS.values()[k];
			}
		}
		return CATS.None;
	}

	/**
	 * Names come in declaration order, so index i here matches getCatI(i).
	 */
	public static ArrayList getCatsNames() {
		ArrayList rst = new ArrayList();
		int l = CATS.values().length;
		for (int i = 0; i < l; i++) {
			rst.add(CATS.values()[i].txt);
		}
		return rst;
	}

}
