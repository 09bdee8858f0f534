/*
 * Runs a paged script adventure on top of the text view. It feeds script characters into the text
 * buffer, handles the page, milestone, pginfo and movie tags, and jumps between page chunks by
 * searching the script for "<page name,". setupScript must store the script before load restores a
 * saved milestone. After that, update advances mPos, tagPageStart builds mPage, and tagPageEnd
 * jumps according to the page's link type. Menu links finish later, through eventClick and then
 * eventWipeEnd. mMsArry slot 0 is the current restore point: savePoint overwrites it whenever the
 * display changes, and save persists the list along with the endings.
 */
package com.torbevia.lifecave;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import net.youmi.android.spot.SpotManager;

public class CTextAdVP extends CTextVP {
	/**
	 * Milestones loaded by Milestone.loadAll; slot 0 holds the latest restore point, and load and
	 * savePoint both write to that slot.
	 */
	UArrayList<Milestone> mMsArry;
	/**
	 * Page names that reached each ending, indexed by ending number; pginfo sizes it and save
	 * writes it under "pageEndings".
	 */
	String[] mEndingArry;
	/**
	 * Tag state of the page being shown; purgeInstancePageTag sets it to null after a jump.
	 */
	tPage mPage;
	String mScript;
	/**
	 * mLen is the script length and mPos is the index of the next character to feed into the text
	 * buffer.
	 */
	int mLen, mPos;
	/**
	 * Last image shown by tagImage; milestones keep it so load can redraw it.
	 */
	String appearImage;
	
public CTextAdVP(CView v) {
    super(v);
}

public CTextAdVP(CView v, int width, int height, int resX, int resY) {
    super(v, width, height, resX, resY);
}

/**
 * Empties both preference stores (endings and "MSBookMarks"); mMsArry and mEndingArry in memory
 * are left as they are.
 */
static void prefsAllClear() {
    SharedPreferences pref;
    SharedPreferences.Editor ed;

    pref = U.getPrefs("Endings");
    ed = pref.edit();
    ed.clear();
    ed.commit();
    
    pref = U.getPrefs("MSBookMarks");
    ed = pref.edit();
    ed.clear();  //all reset!!
    ed.commit();
}

/**
 * Bookmarks (kind 2) are always appended, so several can share a pos. Any other kind replaces an
 * existing entry with the same kind and pos. For example, a new kind 3 at pos 120 overwrites an
 * older kind 3 at 120, while a new kind 2 at 120 is added.
 */
void addMilestone(Milestone ms) {
    int idx = -1;
    if (ms.kind != 2) {
	//search array whether a record of the same kind with same pos exists,
	//if found, replace it with this.
	for (int i = 0; i < mMsArry.size(); i++) {
	    Milestone aMs = mMsArry.get(i);
	    if (aMs.kind == ms.kind && aMs.pos == ms.pos) {
		idx = mMsArry.indexOf(aMs);
		break;
	    }
	}
    }
    if (idx == -1)
    	mMsArry.add(ms);
    else
    	mMsArry.set(idx, ms);
}
// make current point informations.
// it can use restore point,Gap,Bookmark etc.
Milestone createMilestone(int mode) {
    // Snapshot of the current display. pos() skips characters still buffered, and both
    // dictionaries are cloned so that later tags do not change this snapshot's maps.
    Milestone ms = new Milestone();
    ms.kind = mode;
    ms.pos = pos();
    ms.pageTagArry = mPage.tagArry;
    // Channel 0 is BGM and channel 1 is looped sound, which matches how load replays playingBGM
    // and playingSound.
    ms.playingBGM = (mTagBGM[0] == null) ? null : mTagBGM[0].playingLoopedFile();
    ms.playingSound = (mTagBGM[1] == null) ? null : mTagBGM[1].playingLoopedFile();

    ms.appearImage = appearImage;
    ms.fontSize = mState.size;
    ms.fontColor = Color.rgb(mState.r, mState.g, mState.b);
    ms.valDic = (HashMap<String, Integer>) mTagValDic.clone();
    ms.charDic = (HashMap<String, TagCSetInfo>) mTagCharDic.clone();

    return ms;
}
@Override
protected void draw() {
    super.draw();
}
@Override
public void eventClick(CImageButtonVP parts) {
	Log.v("CTextAdVP", "\u5355\u51fb");
	// Only menu buttons react here. The clicked one registers this view for its wipe-end event and
	// blinks; the others slide up to y -80 with delays of 200, 400 and so on.
	if(parts.name().equals("AdvButton")){
		int spd=0;
		mV.findPartsStart("AdvButton");
		CImageButtonVP btn;
		while((btn = (CImageButtonVP)mV.nextParts()) != null){
			if(btn == parts){
				//クリックされたところ
				btn.addCImageVPEvent(this);
				//軽く点滅後キャンセル
				btn.setColor(0, CImageVP.WIPE_BLEND, 1800, 255);
				btn.setTextFadeSyncImage(3);
			} else{
			    //隠す
				spd+= 200; 
				btn.move(20, -80, 200, spd);
			}
	   }
	}
    else
        super.eventClick(parts);
}
@Override
public void eventMoved(CImageButtonVP parts) {
}
@Override
public void eventWipeEnd(CImageVP parts) {
    // 選択肢の削除と、移動
	if(!parts.name().equals("AdvButton")){
	    super.eventWipeEnd(parts);
	}else{
	    // Runs when the chosen button's wipe ends. The button's value is the menu index set in
	    // tagPageEnd, so linkName gives that entry's target. Clearing cw and cr discards buffered
	    // text before the jump.
	    parts.delCImageVPEvent();
		// WAIT_MENU is set while the choice menu is shown; clearing it here lets text advance again
		// once the chosen button's fade ends.
		mState.waitState &= ~WAIT_MENU; //解除
		mV.delParts("AdvButton");
		mPos = findPage(mPage.linkName(parts.value()));
		cw = cr = 0;
	    purgeInstancePageTag();
	}
}
/**
 * Walks the tags one by one. A "<page " tag (case-insensitive) has the text after it compared with
 * the name plus a comma; any other tag is skipped to its '>'. The last match wins and 0 is
 * returned if none match. Example: "intro" finds "<Page intro,A,next>" at offset 40 and returns
 * 40.
 */
int findPage(String searchName) {
    int r = 0;

    // The trailing comma keeps "intro" from matching "intro2,".
    searchName += ',';
    for (int i = 0; i < mLen; i++) {
        i = mScript.indexOf('<', i);
        if (i == -1)
            break;

        char c = mScript.charAt(i + 1);
        if ((c == 'p' || c == 'P') &&
                mScript.substring(i + 2, i + 6).toLowerCase().equals("age ")) {
            // page チャンクだ
            String pn = mScript.substring(i + 6, i + 6 + searchName.length());
            if (pn.equals(searchName))
                r = i;
            i += 6;
        }
        else
        	i = mScript.indexOf('>', i + 1);
    }
    return r;
}
/**
 * Restores milestone idx, or a default start at pos 0 when nothing is saved, and returns false if
 * idx is out of range. The chosen entry is copied into slot 0 so it becomes the current restore
 * point. The super calls below bypass the overrides here that call savePoint, so slot 0 is not
 * rewritten partway through the restore.
 */
boolean load(int idx) {
    SharedPreferences pref;
    Milestone ms;
    int i;
    Iterator<String> it;
    
    // ロード
    pref = U.getPrefs("Endings");
    mEndingArry = U.getStringArray(pref, "pageEndings");
    mMsArry = Milestone.loadAll();
    if (mMsArry.size() == 0) {//not exist saved data
        ms = new Milestone();
        ms.pos = 0;
        ms.pageTagArry = new String[]{ };
        ms.playingSound = null;
        ms.playingBGM = null;
        ms.appearImage = null;
        ms.fontSize = mDefaultFontSize;
        ms.fontColor = Color.WHITE;
        ms.valDic = new HashMap<String, Integer>();
        ms.charDic = new HashMap<String, TagCSetInfo>();
        mMsArry.add(ms);
    }
    if (mMsArry.size() > idx) { //ＯＫ　ロードした
        //最新のエントリは常にmilestone[0]
        ms = mMsArry.get(idx);
        if (idx != 0) {
        	Milestone ms2 = ms.createCopy();
        	mMsArry.set(0, ms2);
        	ms = ms2;
        }
        if (ms.pageTagArry.length > 0) {
            String[] a = ms.pageTagArry;

            // tagPageStartを呼ぶ
            tagPageStart(a, false);
            
            // ここのチェック必要か??
            i = findPage(a[0]);
            // a[0] is the page name; a saved position before that page's tag is moved to the tag
            // itself.
            if (ms.pos < i) {
                ms.pos = i;
                err("wrong pos!!");
            }
        }
        else
        	warn("No <Page> tag!!");

        mPos = ms.pos;
        mTagValDic = (HashMap<String, Integer>)ms.valDic.clone();
        // dic2にベースシーン情報がセットさる
        HashMap<String, TagCSetInfo> dic2 = ms.charDic;
        for (it = dic2.keySet().iterator(); it.hasNext();) {
            String name = it.next();
            TagCSetInfo info = dic2.get(name);
            super.tagCSet(name, info.file, (char)info.xpos, (char)info.ypos);
        }
        if(U.notEmpty(ms.playingBGM)) {
            super.tagPlayBGM(ms.playingBGM, 0);
        }
        if (U.notEmpty(ms.playingSound)) {
            super.tagPlayBGM(ms.playingSound, 1);
        }
        if (U.notEmpty(ms.appearImage)) {
            appearImage = ms.appearImage;
            super.tagImage(appearImage, 0);
        }    
        super.tagSize(ms.fontSize);
        super.tagC(ms.fontColor);

        return true;
    } else
    	return false;
}
/**
 * Position of the text actually shown. For example, mPos 500 with 30 characters still buffered
 * gives 470.
 */
int pos() {
    return mPos - cbufferedSize();
}
void purgeInstancePageTag() {
    mPage = null;
}
void save() {
    Milestone.saveAll(mMsArry);

    SharedPreferences pref;
    SharedPreferences.Editor ed;

    pref = U.getPrefs("Endings");
    ed = pref.edit();
    ed.clear();
    // The endings store is cleared and rewritten as a whole each time.
    U.putArray(ed, "pageEndings", mEndingArry);
    ed.commit();
}
/*
 MILESTONE
 　マイルストーン位置の記録と取得アクセサ
*/
void savePoint() {
    Milestone ms = createMilestone(0);
    mMsArry.set(0, ms);

    dp("savePoint " + ms.pageName() + "(" + ms.pos + ")");
}  
/**
 * mScript and mLen must be set before load, because load calls findPage. The pos argument is a
 * milestone index, not a script offset.
 */
void setupScript(String script, int pos) {
    mScript = script;
    mLen = mScript.length();
    
    load(pos);
}
@Override
void tagCClr(String name) {
    // Each display-changing tag override here applies the change first and then calls savePoint,
    // so slot 0 reflects the new display.
    super.tagCClr(name);
    savePoint();
}
@Override
void tagCSet(String name, String file, char xx, char yy) {
    super.tagCSet(name, file, xx, yy);
    savePoint();
}
@Override
void tagClr(int effNo, boolean bWipe) {
    super.tagClr(effNo, bWipe);
    savePoint();
}
@Override
void tagImage(String file, int effNo) {
    super.tagImage(file, effNo);
    //メニューから戻った時出るように
    appearImage =file;
    savePoint();
}
/**
 * The first character of a[0] chooses the kind. The new milestone copies slot 0, so its position
 * is that of the last savePoint, not the current character. An ending reads its number from a[1]
 * and needs pginfo to have sized mEndingArry.
 */
void tagMilestone(String[] a) {
    // kind: 0=restore point, 1, 2=bookmark, 3=menu, 4=ending
    int kind = 0;
    if (a.length > 0) {
        char c = a[0].charAt(0);
        if (c == 'B' || c == 'b')
            kind = 2;
        else if (c == 'M' || c == 'm')
            kind = 3;
        else if (c == 'E' || c == 'e')
            kind = 4;
        else if (c == '1')
            kind = 1;
    }

    // copy display infomation
    Milestone ms = mMsArry.get(0).createCopy();
    ms.kind = kind;
    if (kind == 0)
        dp("<Milestone>");
    else if (kind == 2)
        dp("<Milestone Bookmark:" + ms.pos + ">");
    else if (kind == 3)
        dp("<Milestone Menu:" + ms.pos + ">");
    else if (kind == 4) {
        int pn = U.atoi(a[1]);
        mEndingArry[pn] = mPage.name();
        dp("<Milestone Ending," + pn + ">(" + ms.pos + ")");
    }

    addMilestone(ms);
}
void tagMovie(String name) {
    app.changeUnit(PlayMovie.class, name);
}
void tagPageEnd() {
	int i = -1;
	boolean bNotElse = false;
	Log.v("CtextAdVP","tagPageEnd:linkType="+mPage.linkType);
	
	// linkType 0 is a single goto to toPage[0].
	if (mPage.linkType == 0) { // single goto
		mPos = findPage(mPage.toPage[0]);
		cw = cr = 0; //バッファをクリア
	} else if (mPage.linkType == 2) { // menu of several gotos
		Bitmap images[] = new Bitmap[2];
		
	    images[0]= U.loadImage(R.drawable.bt_0long);
	    images[1]= U.loadImage(R.drawable.bt_1long);
	    // Row height is the button height plus 5. Example: height 800, button 75 and 3 targets
	    // give rows at 280, 360 and 440, sliding in from above the screen with delays of 0, 200
	    // and 400. The early return keeps mPage alive for eventWipeEnd and leaves the screen
	    // uncleared.
	    int marginY=images[0].getHeight()+5;
	    
	    //Menu表示中
	    mState.waitState |= WAIT_MENU;
	    
		int bCnt=0;
		while(bCnt<tPage.CTXT_PAGE_MENU_MAX){
			if(mPage.toPage[bCnt] == null) break;
			bCnt++;
		}
		
		int posY=(mV.height()-marginY*bCnt)/2;
		for(i=0;i<bCnt;i++){
		    String label = mPage.linkMenuStr(i);
		    CImageButtonVP parts = new CImageButtonVP(mV,this,20,-images[0].getHeight(),images[0],images[1],label);
			mV.addParts(parts,LV_FRONT);
			parts.setName("AdvButton");
			parts.setValue(i);
			parts.setMargin(10); //Y補正
			parts.move(20,posY,200,i*200);
			posY += marginY;
		}	
		return;
	} else if (mPage.linkType == 3) { // conditional goto
		int val = 0;
		
		// The first entry whose condition holds is taken, and a missing variable counts as 0. A
		// 'NONE' entry (cond 0) hits no case, so bNotElse stays false. If none match, i ends past
		// the last entry and is stepped back to it. Example: (score>=10 to good), ('NONE' to bad)
		// with score 3 logs err and jumps to bad.
		for(i=0;i<tPage.CTXT_PAGE_MENU_MAX ;i++){
			if (mPage.toPage[i] == null) break;
		
			if (mTagValDic.containsKey(mPage.condName[i])) {
				val = mTagValDic.get(mPage.condName[i]);
			}else {
				val = 0;
			    if (mPage.cond[i] != 0 ) {
					// 参照される変数がないよ
					err("tagPageEnd(value name:" + mPage.condName[i] + ") not found in dic.");
				}
			}
			switch (mPage.cond[i]) {
			case 1://"=="
			    bNotElse=(val == mPage.condVal[i]);
				break;
			case 2: //"!="
			    bNotElse=(val != mPage.condVal[i]);
				break;
			case 3: //"<="
			    bNotElse=(val <= mPage.condVal[i]);
				break;
			case 4: //">="
			    bNotElse=(val >= mPage.condVal[i]);
				break;
			case 5: //"<"
			    bNotElse=(val < mPage.condVal[i]);
				break;
			case 6: //">"
			    bNotElse=(val > mPage.condVal[i]);
				break;
			}
			if(bNotElse == false) continue;
			else break;
		}
		if(bNotElse == false){
			err("tagPageEnd: Condition not match!");
			i--;
		}
		//leaf through all conditions.
		//it will move last page if none match.
		mPos = findPage(mPage.toPage[i]);
		cw = cr = 0; //バッファをクリア
	} else if (mPage.linkType == 1) { // ending: show spot ad
		// An ending shows a spot ad and sets WAIT_HALT, then returns without clearing the screen.
		SpotManager.getInstance(CApp.sApp).showSpotAds(CApp.sApp);
		// WAIT_HALT holds the text while the spot ad is shown.
		mState.waitState |= WAIT_HALT;
		return;
	}

	// After a goto or conditional jump, the screen is cleared with effect 0 and a wipe, and the
	// page state is dropped.
	tagClr(0, true);
    purgeInstancePageTag();
}
void tagPageStart(String[] a, boolean bWrite) {
    tagF();

    int count = a.length;

    mPage = new tPage();
    mPage.tagArry = a;
    // The first character of a[1] chooses the link: E is ending, A is goto, M is menu, and
    // anything else is conditional.
    char c = a[1].charAt(0);

    if (c == 'E' || c == 'e')
        mPage.linkType = 1;
    else if (c == 'A' || c == 'a')
        mPage.linkType = 0;
    else if (c == 'M' || c == 'm')
        mPage.linkType = 2;
    else {
        mPage.linkType = 3;
    	int i,j;
        // Conditional arguments come in pairs: target, then a condition such as "'score >= 10'" or
        // "'NONE'". Splitting on spaces and quotes gives name, operator and value, so that example
        // yields condName score, cond 4 and condVal 10. This needs spaces around the operator.
        for (i = 2, j = 0; i < count;) {
            mPage.toPage[j] = a[i++];
            String str = a[i++];
            if (! str.toUpperCase().equals("'NONE'")) {
            	int k = 0;
            	String[] tokens = new String[10];
            	StringTokenizer tk = new StringTokenizer(str, " '"); // trim space,single quotation
                while (tk.hasMoreTokens()) { 
                	tokens[k++] = tk.nextToken();
                }
                mPage.condName[j] = tokens[0]; //variable name
                mPage.condVal[j] = U.atoi(tokens[2]);
                if (tokens[1].equals("=="))
                    mPage.cond[j] = 1;
                else if (tokens[1].equals("!="))
                    mPage.cond[j] = 2;
                else if (tokens[1].equals("<="))
                    mPage.cond[j] = 3;
                else if (tokens[1].equals(">="))
                    mPage.cond[j] = 4;
                else if (tokens[1].equals("<"))
                    mPage.cond[j] = 5;
                else if (tokens[1].equals(">"))
                    mPage.cond[j] = 6;

            } else {
            	mPage.cond[j] = 0;
            }
            ++j;
        }
    } 
    // A goto and a menu name their targets ("target" or "target:label") after the type.
    if (mPage.linkType == 0 || mPage.linkType == 2)
        System.arraycopy(a, 2, mPage.toPage, 0, count - 2);
    if (bWrite)
        savePoint();
}
void tagPgInfo(String[] a) {
    // a[1] is the number of endings; this replaces any earlier array with empty names.
    int n = U.atoi(a[1]);
    mEndingArry = new String[n];
    for (int i = 0; i < n; i++)
        mEndingArry[i] = "";
}
@Override
boolean tagUserCommand(boolean bStart, String cmd, String[] a) {
    // Returns true for the four commands handled here and false for any other name.
    if (cmd.equals("page")) {
        if (bStart)
            tagPageStart(a, true);
        else
            tagPageEnd();
    }
    else if (cmd.equals("milestone"))
        tagMilestone(a);
    else if (cmd.equals("pginfo"))
        tagPgInfo(a);
    else if (cmd.equals("movie")){
        tagMovie(a[0]);
    }else
        return false;

    return true;
}
@Override
public boolean update(int count) {
	char afterAt = '\0';
	
	int lf = 30;
	// Text is fed only when the parent update returns true. It stops at the end of the script or
	// at the 31st newline, since lf counts down from 30. After "<@" one more character is
	// consumed, and once that character is '>', every later '<' in this call sets lf to 0, so the
	// next newline ends the batch.
	boolean r = super.update(count);
	if(r){
		while(true){
		    if (mPos >= mLen) break;
		    char c = mScript.charAt(mPos++);
		    add(c);
		    if (c == '<') {
		        char next = mScript.charAt(mPos++);
		        add(next);
		        if (next == '@')
		            add(afterAt = mScript.charAt(mPos++));
		        // ちらつく
		        if (afterAt == '>')
		            lf = 0;
		    }
		    else if (c != '\n'){}
		    else if (--lf < 0) break;
		}
	}
		
    // true while unread script remains.
    return (mPos < mLen) ? true:false;
}
}
