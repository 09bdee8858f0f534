/*
 * A snapshot of script progress to go on from: page, position, font, music, image, variables and
 * characters. loadAll and saveAll keep a whole list in the MSBookMarks preferences as parallel
 * arrays indexed by list position, plus the per-entry keys page<i>, val<i> and char<i>. saveAll
 * clears the file first, so a shorter list leaves no old entries behind. loadAll rebuilds the list
 * in the same order, and the length of the kind array gives the count.
 */
package com.torbevia.lifecave;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A point of the script to go on from, with what was shown and heard there. kind: 0 restore
 * point (always entry 0 of the list), 1 start, 2 bookmark, 3 menu, 4 ending.
 */
final class Milestone {
	static final String PREFS = "MSBookMarks";

	int kind;
	int pos;
	/**
	 * Its first element is the page name.
	 */
	String[] pageTagArry;
	String playingBGM;
	String playingSound;
	String appearImage;
	int fontSize;
	int fontColor;
	HashMap<String, Integer> valDic;
	HashMap<String, TagCSetInfo> charDic;

	Milestone createCopy() {
		Milestone ms = new Milestone();
		ms.kind = kind;
		ms.pos = pos;
		ms.pageTagArry = pageTagArry;
		ms.playingBGM = playingBGM;
		ms.playingSound = playingSound;
		ms.appearImage = appearImage;
		ms.fontSize = fontSize;
		ms.fontColor = fontColor;
		// HashMap.clone is shallow: the copy can gain or lose keys without touching the original,
		// but the pageTagArry array and the TagCSetInfo values stay shared.
		ms.valDic = (HashMap<String, Integer>) valDic.clone();
		ms.charDic = (HashMap<String, TagCSetInfo>) charDic.clone();
		return ms;
	}

	String pageName() {
		// An empty tag array gives "" instead of failing.
		return (pageTagArry.length > 0) ? pageTagArry[0] : "";
	}

	static UArrayList<Milestone> loadAll() {
		SharedPreferences prefs = U.getPrefs(PREFS);
		int[] kinds = U.getIntArray(prefs, "kind");
		int[] poss = U.getIntArray(prefs, "pos");
		int[] sizes = U.getIntArray(prefs, "fontSize");
		int[] colors = U.getIntArray(prefs, "fontColor");
		String[] bgms = U.getStringArray(prefs, "playingBGM");
		String[] sounds = U.getStringArray(prefs, "playingSound");
		String[] images = U.getStringArray(prefs, "appearImage");

		UArrayList<Milestone> list = new UArrayList<Milestone>();
		// The other arrays are read at the same index, so they must be at least as long as kinds.
		for (int i = 0; i < kinds.length; i++) {
			Milestone ms = new Milestone();
			ms.kind = kinds[i];
			ms.pos = poss[i];
			ms.fontSize = sizes[i];
			ms.fontColor = colors[i];
			ms.playingBGM = bgms[i];
			ms.playingSound = sounds[i];
			ms.appearImage = images[i];
			ms.pageTagArry = U.getStringArray(prefs, "page" + i);
			ms.valDic = U.getIntHashMap(prefs, "val" + i);
			// "LBfile": the place letters, then the image file
			ms.charDic = new HashMap<String, TagCSetInfo>();
			// For example, "LBhero" becomes file "hero" with xpos 'L' and ypos 'B'; a value
			// shorter than two characters would throw.
			HashMap chars = U.getStringHashMap(prefs, "char" + i);
			for (Iterator it = chars.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				String s = (String) chars.get(name);
				// Only the file and the place come back; the image part is left null.
				ms.charDic.put(name, new TagCSetInfo(s.substring(2), null, s.charAt(0), s.charAt(1)));
			}
			list.add(ms);
		}
		return list;
	}

	static void saveAll(UArrayList<Milestone> list) {
		int n = list.size();
		int[] kinds = new int[n], poss = new int[n], sizes = new int[n], colors = new int[n];
		String[] bgms = new String[n], sounds = new String[n], images = new String[n];
		SharedPreferences.Editor ed = U.getPrefs(PREFS).edit();
		// Otherwise the page, val and char keys of a longer earlier list would stay in the file.
		ed.clear();
		for (int i = 0; i < n; i++) {
			Milestone ms = list.get(i);
			kinds[i] = ms.kind;
			poss[i] = ms.pos;
			sizes[i] = ms.fontSize;
			colors[i] = ms.fontColor;
			// null stands as "", since putArray stops at the first null
			bgms[i] = U.notEmpty(ms.playingBGM) ? ms.playingBGM : "";
			sounds[i] = U.notEmpty(ms.playingSound) ? ms.playingSound : "";
			images[i] = U.notEmpty(ms.appearImage) ? ms.appearImage : "";
			U.putArray(ed, "page" + i, ms.pageTagArry);
			U.putIntHashMap(ed, "val" + i, ms.valDic);
			HashMap<String, String> chars = new HashMap<String, String>();
			for (Iterator<String> it = ms.charDic.keySet().iterator(); it.hasNext();) {
				String name = it.next();
				TagCSetInfo info = ms.charDic.get(name);
				// The reverse of loadAll: the two place values cast to characters, then the file.
				chars.put(name, "" + (char) info.xpos + (char) info.ypos + info.file);
			}
			U.putStringHashMap(ed, "char" + i, chars);
		}
		U.putArray(ed, "kind", kinds);
		U.putArray(ed, "pos", poss);
		U.putArray(ed, "fontSize", sizes);
		U.putArray(ed, "fontColor", colors);
		U.putArray(ed, "playingBGM", bgms);
		U.putArray(ed, "playingSound", sounds);
		U.putArray(ed, "appearImage", images);
		// commit writes synchronously, so the prefs hold the list once saveAll returns.
		ed.commit();
	}
}
