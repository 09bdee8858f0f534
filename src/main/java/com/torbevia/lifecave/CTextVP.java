/*
 * Runs a scripted text window: text queued with add() into a 4096-character ring buffer is read by
 * update(), once per main() call, either as a character appended to a list of styled runs (AStr)
 * or as an inline tag such as <size=30>, <c=255,0,0>, <wait=500> or <clr=2>. Tags change the
 * shared tState (size, color, animation attribute bits, wait flags), push earlier values on stacks
 * so closing tags can restore them, or start sound, images, character pictures and slide shows.
 * draw() paints the runs each frame and advances each run's animation. Bits in waitState, set by
 * tags and cleared by touches, timers, image wipe callbacks or finished animations, decide when
 * update() may read on. Shown text is copied into a backlog list that a long vertical swipe
 * displays and a drag scrolls.
 */
package com.torbevia.lifecave;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Registered as the CImageVP listener so eventWipeEnd() can end an <image> or <fill> wait, and as
 * the CImageButtonVP listener for the two slide buttons.
 */
public class CTextVP extends CViewPartsText implements CImageVPListener, CImageButtonVPListener
{

	final static String CTXT_TAG_STR = "<";
	final static String CTXT_TAG_CLOSE_STR = ">";// タグの終了
	/**
	 * A single quote toggles quoting inside a tag's parameters, so a '>' between quotes does not
	 * end the tag; the quotes themselves stay in the parameter text.
	 */
	final static int CTXT_TAG_LITERALCHR = '\'';
	final static String CTXT_TAG_LITERALSTR = "'";
	/**
	 * Must equal the entry count of ATTRINFO_NAME and ATTRINFO_BIT; tagCode() scans that many
	 * names and passes a name it does not find to tagUserCommand().
	 */
	final static int CTXT_TAGSN = 37; // タグ名の数
	final static int CTXT_TAG = '<'; // タグの開始文字
	/**
	 * The tag numbers that follow are indexes into ATTRINFO_NAME and ATTRINFO_BIT, so their order
	 * must match both tables.
	 */
	final static int CTXT_TAG_0 = 0;
	final static int CTXT_TAG_A = 1; // タグを全て解除
	final static int CTXT_TAG_F = 2; // 文字色とサイズを初期値に戻す
	final static int CTXT_TAG_AF = 3; // <a><f>
	final static int CTXT_TAG_R = 4; // 文字の上に表示
	final static int CTXT_TAG_SIZE = 5; // フォントサイズ指定
	final static int CTXT_TAG_C = 6; // 文字色指定
	final static int CTXT_TAG_CLR = 7; // テキスト画面クリア
	final static int CTXT_TAG_TOUCH = 8; // タッチ待ち
	final static int CTXT_TAG_WAIT = 9; // 時間待ち
	/**
	 * Tags EACH through FDINOUT carry an attribute bit, and tagBit2FNo() only searches from this
	 * index.
	 */
	final static int CTXT_TAG_ATTR_STARTNO = 10; // 属性を持つタグの先頭番号
	/**
	 * Size of the parameter array in tagCode(), not a tag number, even though its value equals
	 * CTXT_TAG_ZOOMFROM.
	 */
	final static int CTXT_TAG_MAX_PARAMS = 20;
	final static int CTXT_TAG_EACH = 10;
	final static int CTXT_TAG_DELAY = 11;
	final static int CTXT_TAG_FAST = 12;
	final static int CTXT_TAG_VIB = 13;
	final static int CTXT_TAG_MVFROMR = 14;
	final static int CTXT_TAG_MVFROM = 15;
	final static int CTXT_TAG_MVTO = 16;
	final static int CTXT_TAG_REPUD = 17;
	final static int CTXT_TAG_REPLR = 18;
	final static int CTXT_TAG_ZOOMFROMRND = 19;
	final static int CTXT_TAG_ZOOMFROM = 20;
	final static int CTXT_TAG_SHAKE = 21;
	final static int CTXT_TAG_SHAKEFRAME = 22;
	final static int CTXT_TAG_SHINE = 23;
	final static int CTXT_TAG_FDIN = 24;
	final static int CTXT_TAG_FDOUT = 25;
	final static int CTXT_TAG_FDINOUT = 26;
	final static int CTXT_TAG_VAL = 27;
	final static int CTXT_TAG_PLAYSE = 28;
	final static int CTXT_TAG_STOPSE = 29;
	final static int CTXT_TAG_PLAYBGM = 30;
	final static int CTXT_TAG_STOPBGM = 31;
	final static int CTXT_TAG_IMAGE = 32;
	final static int CTXT_TAG_FILL = 33;
	final static int CTXT_TAG_CSET = 34;
	final static int CTXT_TAG_CCLR = 35;
	final static int CTXT_TAG_SLIDE = 36;
	/**
	 * A name that reaches this length makes tagCode() reject the tag, so names are at most 15
	 * characters.
	 */
	final static int CTXT_TAG_MAX_NAMELEN = 16; // タグ名の最大長
	/**
	 * tagCode() cuts parameter text at 511 characters, leaving the last slot for the 0 it writes
	 * after the text.
	 */
	final static int CTXT_TAG_MAX_PARAMELEN = 512; // tag の引数の最大長
	final static int CTXT_TAG_TERM = 47;
	final static int CTXT_TAG_CLOSE = '>';
	// タグ番号ごとのアトリビュート属性ビット
	final static int[] ATTRINFO_BIT =
	{
		0, // 0
		0, // A
		0, // F
		0, // AF
		0, // R
		0, // SIZE
		0, // C
		0, // CLR
		0, // TOUCH
		0, // WAIT
		(1 << 0), // EACH
		(1 << 1), // DELAY
		(1 << 2), // FAST
		(1 << 3), // VIB
		(1 << 4), // MVFROMR
		(1 << 5), // MVFROM
		(1 << 6), // MVTO
		(1 << 7), // REPUD
		(1 << 8), // REPLR
		(1 << 9), // ZOOMFROMRND
		(1 << 10), // ZOOMFROM
		(1 << 11), // SHAKE
		(1 << 12), // SHAKEFRAME
		(1 << 13), // SHINE
		(1 << 14), // FDIN
		(1 << 15), // FDOUT
		(1 << 16), // FDINOUT
		0, // VAL
		0, // PLAYSE
		0, // STOPSE
		0, // PLAYBGM
		0, // STOPBGM
		0, // IMAGE
		0, // FILL
		0, // CSET
		0, // CCLR
		0, // SLIDE
	};
	/**
	 * Indexed by tag number. Entry 0 is the empty name that "</>" produces, and "@" is the
	 * touch-wait tag. ATTRINFO_BIT must follow the same order and hold, for each attribute tag,
	 * the same value as its A_* constant.
	 */
	final static String[] ATTRINFO_NAME =
	{
			"", // 0
			"a", // A
			"f", // F
			"af", // AF
			"r", // R
			"size",
			"c",
			"clr",
			"@", // タッチ待ち
			"wait",
			"each",
			"delay",
			"fast",
			"vib",
			"mvfromr",
			"mvfrom",
			"mvto",
			"repud",
			"replr",
			"zoomfromrnd",
			"zoomfrom",
			"shake",
			"shakeframe",
			"shine",
			"fdi", // FADEIN
			"fdo", // FADEOUT
			"fdio", // FADEIN/OUT
			"val", // val
			"playse", // PLAYSE 効果音
			"stopse", // STOPSE 効果音
			"playbgm", // PLAYBGM
			"stopbgm", // STOPBGM
			"image",
			"fill",
			"cset",
			"cclr",
			"slide"
	};
	/**
	 * appendChar() keeps this character's width free at the right edge, which leaves room for a
	 * trailing '、' or '。', since those two skip the wrap test.
	 */
	final static String CTXT_KINSOKUCHAR = "。";
	/**
	 * Cap on mArry: addNew() and addNewLine() drop the oldest run once the list holds more than
	 * this many.
	 */
	final static int CTXT_MAXSBUF = 512;
	/**
	 * Masking an index with this wraps it within the buffer, which only works because CTXT_MAXCBUF
	 * is a power of two.
	 */
	final static int CTXT_MAXCBUF_MASK = 4096 - 1;
	final static int CTXT_MAXCBUF = 4096;
	final static int CTXT_MARGINX = 12; // 左右余白
	final static int CTXT_MARGINY = 10; // 上下余白
	final static boolean DRAWN_DO_OPTIMIZE = false;
	final static int CTXT_DEBUG = 0;
	// 時間待ち
	final static int WAIT_TIME = 0x01; // "1"
	/**
	 * Per-character wait: <wait=ms> sets it together with WAIT_TIME, and update() sets WAIT_TIME
	 * again after every character it shows.
	 */
	final static int WAIT_EVERY = 0x02; // "2"
	// 文字アニメーション中 
	final static int WAIT_TEXT_ANIM = 0x04;
	// タッチ待ち
	final static int WAIT_TOUCH = 0x08;
	// clr待ち 
	final static int WAIT_CLR = 0x10;
	// バックログ表示中
	final static int WAIT_BACKLOG = 0x20;
	// 画像アニメーション
	final static int WAIT_IMAGE_ANIM = 0x40;
	/**
	 * Like the touch, menu and etc flags, this bit stops update() from reading text while it is
	 * set.
	 */
	final static int WAIT_HALT = 0x400;
	final static int WAIT_SLIDE = 0x100; // スライド表示中
	final static int WAIT_MENU = 0x80;
	final static int WAIT_ETC = 0x200;
	/**
	 * Interval of the slide auto advance; update() counts it down only while touch auto mode is
	 * on.
	 */
	final static int SLIDE_AUTO_TIME = (5000); //Slide時にスライドする間隔(ms)
	/**
	 * Added to every run's font height to give its line height; setLineSpace() changes it.
	 */
	int CTXT_LINE_SPACE = 6;// 文字縦間隔
	/**
	 * Alpha step per frame of the touch cursor blink; initCTextVP() derives it from mV.FPS.
	 */
	int CTXT_CURS_BLINK;
	/**
	 * Example: at 50 a 300x400 picture is shown as 150x200.
	 */
	int CTXT_MAG_CHARIMAGE = 100; // tagCSetの画像倍率(%)
	/**
	 * Budget passed to update() on each main() call; tags give their unit back, so this counts
	 * shown characters.
	 */
	int CTXT_UPDATE_COUNT = 1;
	//
	// アトリビュート属性定義
	//
	final static int A_EACH = 0x1;
	/**
	 * Each value must equal the ATTRINFO_BIT entry of its tag, because tagBit2FNo() maps a bit
	 * popped from mStkTagA back to its tag by equality.
	 */
	final static int A_VIB = (1 << 3);
	final static int A_DELAY = (1 << 1);
	final static int A_FAST = (1 << 2);
	final static int A_MVFROMR = (1 << 4);
	final static int A_MVFROM = (1 << 5);
	final static int A_MVTO = (1 << 6);
	final static int A_REPUD = (1 << 7);
	final static int A_REPLR = (1 << 8);
	final static int A_ZOOMFROMRND = (1 << 9);
	final static int A_ZOOMFROM = (1 << 10);
	final static int A_SHAKE = (1 << 11);
	final static int A_SHAKEFRAME = (1 << 12);
	final static int A_SHINE = (1 << 13);
	final static int A_FDIN = (1 << 14);
	final static int A_FDOUT = (1 << 15);
	final static int A_FDINOUT = (1 << 16);
	//
	int cr, cw;
	/**
	 * Read at cr and written at cw; cr == cw means empty, so at most 4095 characters are waiting
	 * at any time.
	 */
	char[] mC = new char[CTXT_MAXCBUF]; // 文字バッファ(リングバッファ)
	/**
	 * tagCode() overwrites both arrays for every tag and only reads them up to the lengths it
	 * counted.
	 */
	char[] sName = new char[CTXT_TAG_MAX_NAMELEN]; // タグ名
	char[] sParam = new char[CTXT_TAG_MAX_PARAMELEN]; // タグの引数
	/**
	 * Set by a long right swipe and cleared by the next touch-down; while set, touch waits are
	 * skipped and image fades take no time.
	 */
	boolean fastForward; // trueの時早送り/次イベントまで
	int mDefaultFontSize = 22;
	/**
	 * Runs of text on screen, in y order. resetAStrArray() always leaves one run, so lastObject()
	 * never returns null for the code below.
	 */
	UArrayList<AStr> mArry;
	/**
	 * Variables changed by <val=name=3>, <val=name+1> and <val=name-1>; <val> with no value clears
	 * all of them.
	 */
	HashMap<String, Integer> mTagValDic; // TagValの変数辞書
	/**
	 * Character pictures from <cset>, keyed by the first value, so a second <cset> with the same
	 * name replaces the earlier picture.
	 */
	HashMap<String, TagCSetInfo> mTagCharDic; // TagCSetの変数辞書
	/**
	 * Backlog runs copied by addLog(), with attributes cleared and y counted from the top of the
	 * log.
	 */
	UArrayList<AStr> mArryLog;
	/**
	 * Scroll position in the backlog, kept between 0 and mLogHeight by eventTouchMove().
	 */
	int mArryLogOffset;
	int mArryLogOffsetSave;
	/**
	 * setBackLogMode(false) removes exactly this many runs again, so opening the log leaves no
	 * second copy of the screen text that a later <clr> would add.
	 */
	int mAddLogN; //addLog後追加した数
	int mTouchesPX, mTouchesPY, mTouchDownX, mTouchDownY, mLogHeight;
	Bitmap mImgCurs; // カーソル画像
	CImageVP mImgVP; // TagImg表示の場合に使用するImageVP
	CSoundBGM[] mTagBGM; // 0,1:BGM, 2:SE
	/**
	 * These stacks serve the closing tags: </size> pops a size, </c> a color packed by Color.rgb,
	 * and "</>" the bit of the last opened attribute tag.
	 */
	UStack mStkTagSize;
	UStack mStkTagC;
	UStack mStkTagA;
	/**
	 * Shared text state: color, size, attribute bits, wait flags and counters. Every new run
	 * copies its style from it.
	 */
	tState mState;
	// Slideイベントの時に使用するもの
	String mSlideFile; // スライドしているファイル名
	/**
	 * Slide image numbers run from mSlideStartNo to mSlideEndNo; the image name is mSlideFile
	 * followed by the number.
	 */
	int mSlideNowNo; // スライドで現在表示中の画像
	int mSlideStartNo;
	int mSlideEndNo;
	int mSlideAutoCounter; //Slide自動送りカウンタ
	CImageButtonVP mSlideL;
	CImageButtonVP mSlideR;

	void dbgAStr(UArrayList array)
	{
	}

	/**
	 * Masking wraps the index, so 4095 + 1 gives 0.
	 */
	int incc(int c)
	{
		c = (c + 1) & CTXT_MAXCBUF_MASK;
		return c;
	}

	/**
	 * -1 & 4095 is 4095 in two's complement, so stepping back from 0 lands on the last slot.
	 */
	int decc(int c)
	{
		c = (c - 1) & CTXT_MAXCBUF_MASK;
		return c;
	}

	/**
	 * Example: 4090 + 10 masked gives 4.
	 */
	int addc(int c, int i)
	{
		c = (c + i) & CTXT_MAXCBUF_MASK;
		return c;
	}

	/**
	 * Does not call initCTextVP(), so mState, the stacks and the run lists stay null until it is
	 * called.
	 */
	public CTextVP()
	{
	}
	
	/**
	 * Starts with the default font size DFLT_FONT_SIZE.
	 */
	public CTextVP(CView v)
	{
		super(v);
		initCTextVP(DFLT_FONT_SIZE);
	}
	
	public CTextVP(CView v, int x, int y, int w, int h)
	{
		super(v, x, y, w, h);
		initCTextVP(DFLT_FONT_SIZE);
	}

	/**
	 * mState must be created before resetStatus() and resetAStrArray(), which both read it. The
	 * cursor step is 255 / (FPS * 2 / 3): at 30 FPS that is 255 / 20 = 12, so one blink fade takes
	 * about 21 frames.
	 */
	public void initCTextVP(int fontsize)
	{
		mDefaultFontSize = fontsize;
		mState = new tState();
		mStkTagSize = new UStack(32, fontsize);
		mStkTagC = new UStack(32, Color.rgb(255, 255, 255));
		mStkTagA = new UStack(32, 0);
		resetStatus();
		resetAStrArray();
		resetLogAStrArray();
		mImgCurs = U.loadImage(R.drawable.curs);
		//Tag辞書を生成
		mTagValDic = new HashMap<String, Integer>();
		mTagCharDic = new HashMap<String, TagCSetInfo>();
		mTagBGM = new CSoundBGM[3];
		CTXT_CURS_BLINK = 255 / (mV.FPS * 2/3);
	}

	@Override
	public void dealloc()
	{
		mImgCurs = null;
		mArry = null;
		mArryLog = null;
		mStkTagSize = null;
		mStkTagC = null;
		mStkTagA = null;
		mTagValDic = null;
		mTagCharDic = null;
		mImgVP = null;
		mTagBGM = null;
		super.dealloc();
	}

	/**
	 * Returns false at every level, so the debug(...) branches in this class never run.
	 */
	protected boolean debug(int level)
	{
		return false;
	}

	/**
	 * update() calls this after a wrap to find the character that follows; a position at the write
	 * index, or one not holding '<', comes back unchanged.
	 */
	protected int skipTags(int poolCr)
	{
		int r = 0;
		if ((poolCr == cw) || (mC[poolCr] != CTXT_TAG))
		{
			return poolCr;
		}
		int i = incc(poolCr);

		// "<<" is a literal '<', so the position of its first '<' is returned.
		if (mC[i] == CTXT_TAG)
		{
			r = decc(i);
		} else if (mC[i] == '@')
		{
			i = incc(i);
			if (i == cw)
			{
				r = i;
			}
		} else if (mC[i] == CTXT_TAG_CLOSE)
		{
			r = incc(i);
		}
		i = incc(i);
		if (i == cw)
		{
			r = i;
		}
		if (mC[i] == CTXT_TAG_CLOSE)
		{
			i = incc(i);
			if (mC[i] == '\n')
			{
				i = incc(i);
			}
		}
		return r;
	}

	/**
	 * Restores the default size, white color, no attributes, no waits and no scroll; the run
	 * lists, stacks and buffered text are left as they are.
	 */
	private void resetStatus()
	{
		mState.attr = 0; // アトリビュート属性
		mState.waitPriorityThanFast = false; // 早送り時waitの方が優先する時true
		mState.size = mDefaultFontSize; // 文字サイズ
		mState.b = 255;
		mState.g = 255;
		mState.r = 255; // 色
		setFontSize(mDefaultFontSize);
		// Line advance for the next newline: addNewLine() resets it to the new run's height, and
		// tagSize() raises it when a larger font joins the same line.
		mState.maxLineHeight = fontHeight(mDefaultFontSize) + CTXT_LINE_SPACE;
		mState.drawOffsetSmoothScroll = 0;
		mState.drawOffset = 0; // 表示中のオフセット
		mState.waitState = 0;
		mState.tagFastChar = 0;
		mState.tagShakeFrameY = 0;
		mState.tagShakeFrameX = 0;
		mState.tagRepUDBaseCt = 0;
		mState.tagRepUDCt = 0;
		mState.tagDelayBaseCt = 0; // DELAY 基準値
		mState.tagWaitCt = 0; // WAIT カウント
		mState.tagWaitFPS = 0; // Wait基準時間
		mState.tagClrKind = 0;
	}

	/**
	 * Disposes every run and leaves a single empty run at the margins, the run that the next text
	 * is appended to.
	 */
	private void resetAStrArray()
	{
		if (mArry != null)
		{
			for (int i = 0; i < mArry.size(); i++)
			{
				AStr pstr = mArry.get(i);
				pstr.dealloc();
			}
			mArry.clear();
		} else
		{
			mArry = new UArrayList();
		}
		AStr pstr = new AStr(mState);
		pstr.x = CTXT_MARGINX;
		pstr.y = CTXT_MARGINY;
		mArry.add(pstr);
	}

	private void resetLogAStrArray()
	{
		if (mArryLog != null)
		{
			for (int i = 0; i < mArryLog.size(); i++)
			{
				AStr pstr = mArryLog.get(i);
				pstr.dealloc();
			}
			mArryLog.clear();
		} else
		{
			mArryLog = new UArrayList();
		}
	}

	/**
	 * Carriage returns are dropped. When the buffer is full the write index steps back so cr never
	 * equals cw with data still waiting, and the next add() overwrites the character just stored.
	 */
	public void add(char c)
	{
		if (c == '\r')
		{
			return; // CRは無視する
		}
		mC[cw] = c;
		cw = incc(cw);
		if (cw == cr)
		{
			warn("CTextV add() buf max");
			cw = decc(cw);
		}
	}

	/**
	 * Same rules as add(char) for each character; once the buffer is full, every further character
	 * lands in the same slot and only the last one stays.
	 */
	public void add(String str)
	{
		char c;
		int len = str.length();
		for (int i = 0; i < len; i++)
		{
			c = str.charAt(i);
			if (c == '\r')
			{
				continue; // CRは無視する
			}
			mC[cw] = c;
			cw = incc(cw);
			if (cw == cr)
			{
				warn("CTextV add() buf max");
				cw = decc(cw);
			}
		}
	}

	/**
	 * Example with wraparound: cr 4090 and cw 5 give 4096 - 4085 = 11 (slots 4090 to 4095, then 0
	 * to 4).
	 */
	int cbufferedSize()
	{
		if (cr < cw)
		{
			return cw - cr;
		}
		else if (cr > cw)
		{
			return CTXT_MAXCBUF - (cr - cw);
		}
		return 0;
	}

	/**
	 * Resets the runs and the scroll only; attributes, color, waits and buffered text remain.
	 */
	void clr()
	{
		resetAStrArray();
		mState.drawOffsetSmoothScroll = 0;
		mState.drawOffset = 0;
	}
	
	/**
	 * Starts a run for a style change on the current line, for example after a tag.
	 */
	AStr addNew()
	{
		if (mArry.size() > CTXT_MAXSBUF)
		{
			mArry.remove(0);
		}
		AStr pstr = mArry.lastObject();
		// An empty last run is restyled from mState and reused, so style changes before any text
		// leave no empty runs behind; otherwise the new run starts where the last one ends, on the
		// same line.
		if ((pstr != null) && (pstr.width == 0))
		{
			pstr.copyFromTextState(mState);
			return pstr;
		} else
		{
			AStr pstr1 = new AStr(mState);
			mArry.add(pstr1);
			pstr1.x = pstr.x + pstr.width;
			pstr1.y = pstr.y;
			return pstr1;
		}
	}

	/**
	 * Starts a run at the left margin of the next line, reusing an empty last run the same way
	 * addNew() does.
	 */
	AStr addNewLine()
	{
		if (mArry.size() > CTXT_MAXSBUF)
		{
			mArry.remove(0);
		}
		AStr pstr = mArry.lastObject();
		if ((pstr != null) && (pstr.width == 0.0))
		{
			pstr.copyFromTextState(mState);
			pstr.x = CTXT_MARGINX;
			// The reused run moves down by the advance of the line it was on, and then the advance
			// is reset to this run's own height for the new line.
			pstr.y += mState.maxLineHeight;
			mState.maxLineHeight = pstr.height;
		} else
		{
			AStr pstr1 = new AStr(mState);
			mArry.add(pstr1);
			pstr1.x = CTXT_MARGINX;
			pstr1.y = pstr.y + mState.maxLineHeight;
			mState.maxLineHeight = pstr.height;
			pstr = pstr1;
		}
		// Re-rolls per-run start values (random offsets, random zoom start, repeat phase, fade
		// start) for the run on the new line.
		pstr.setAttrAfter2ndChar(mState);
		return pstr;
	}

	/**
	 * Returns true only when the width test wrapped to a new line; '\n' also starts a new line but
	 * returns false.
	 */
	boolean appendChar(char c, boolean nochk)
	{
		if (c == '\n')
		{
			addNewLine();
			return false;
		}
		String s = c + "";
		boolean newLineDone = false;
		int strWidth = stringWidth(s, mState.size);
		AStr pstr = mArry.lastObject();
		if (!nochk)
		{ //いわゆる禁則処理
			// Only '、' and '。' skip the test, so they stay on the line instead of starting one.
			// Other characters wrap once x + width + their own width passes width() minus the
			// width of '。'. Example: with width() 480 and '。' 22 wide, a run ending at 450 wraps a
			// 22-wide character, since 472 > 458.
			if ((c != '、') && (c != '。'))
			{
				//禁則文字でない
				if (pstr.x + pstr.width + strWidth > width() - stringWidth(CTXT_KINSOKUCHAR))
				{
					//改行が必要
					pstr = addNewLine();
					newLineDone = true;
				}
			}
		}
		// When the run's bottom passes the view height, drawOffset grows to the overflow so draw()
		// scrolls the text up; it never shrinks here.
		int bottom = pstr.y + pstr.height;
		if (bottom > height())
		{
			int overflow = bottom - height();
			if (overflow > mState.drawOffset)
			{
				mState.drawOffset = overflow;
			}
		}
		pstr.s += s;
		pstr.width += strWidth;
		// 属性を持つタグの後、２文字目からは一文字ずつ別の文字列にする
		if (U.B1(mState.attr, 1) && U.B1ANY(mState.attr, -2))
		{
			// Under A_EACH together with another attribute bit (the mask -2 covers every bit but
			// A_EACH), each character gets its own run, so per-run values such as random start or
			// repeat phase apply per character.
			AStr pstr2 = addNew();
			pstr2.setAttrAfter2ndChar(mState);
		}
		return newLineDone;
	}

	@Override
	protected void main()
	{
		update(CTXT_UPDATE_COUNT);
	}

	/**
	 * Processes at most count characters, stopping early when the buffer is empty, and returns
	 * true once everything buffered has been read. Because the loop needs cr != cw, wait
	 * countdowns, deferred clears and slide auto advance only move on frames where unread text
	 * remains.
	 */
	public boolean update(int count) // true:最後まで処理したことを示す
	{
		while ((count > 0) && (cr != cw))
		{
			// WAIT_EVERY alone lets the next character through; showing it sets WAIT_TIME again.
			if ((mState.waitState & ~WAIT_EVERY) != 0)
			{
				// Counts down timed waits in frames. When the count reaches 0, WAIT_TIME clears,
				// and a per-character wait reloads its count from tagWaitFPS.
				if ((mState.waitState & (WAIT_TIME | WAIT_EVERY)) != 0)
				{
					if ((--mState.tagWaitCt) <= 0)
					{
						mState.waitState &= ~WAIT_TIME;
						// The reload happens only if no touch wait is pending as well; otherwise
						// the count is set to 0.
						if ((mState.waitState & (WAIT_EVERY | WAIT_TOUCH)) == WAIT_EVERY)
						{
							mState.tagWaitCt = mState.tagWaitFPS;
						}else
						{
							mState.tagWaitCt = 0;
						}
					}
				}
				// The animation wait lifts once doneTextAnimation() finds no finite animation left
				// in view.
				if (((mState.waitState & WAIT_TEXT_ANIM) != 0) && doneTextAnimation())
				{
					mState.waitState &= ~WAIT_TEXT_ANIM;
				}
				// The clear is deferred to here so that runs animated by tagClr finish their
				// animation before the buffer of runs is reset.
				if ((mState.waitState & (WAIT_CLR | WAIT_TEXT_ANIM)) == WAIT_CLR)
				{
					mState.waitState &= ~WAIT_CLR;
					clr();
				} else if ((mState.waitState & (WAIT_TOUCH | WAIT_BACKLOG | WAIT_IMAGE_ANIM | WAIT_MENU | WAIT_SLIDE
						| WAIT_ETC | WAIT_HALT)) != 0)
				{
					// In auto mode a slide advances by itself when its counter runs out;
					// eventClick() restarts the counter.
					if (mState.tagTouchAutoMode && (mState.waitState & WAIT_SLIDE) != 0)
					{
						mSlideAutoCounter--;
						if (mSlideAutoCounter < 0)
						{
							eventClick(mSlideR);
						}
					}
				}
				// A waiting frame still uses one unit of the budget, so with count 1 each
				// countdown moves once per frame.
				count--;
				continue;
			}
			char c = mC[cr];
			inccr();//以降、テキスト描画
			/** 一文字の処理 */
			if ((c == CTXT_TAG) && tagCode())
			{ // タグの処理
				// A handled tag gives its unit back, so tags are handled in the same frame as the
				// next character.
				count++;
			} else
			{
				//文字表示の時・アトリビュート属性をセット
				mState.tagTouchCountSize++;//一文字表示する毎にインクリメント
				// Showing a character under a per-character wait arms WAIT_TIME again, which holds
				// the next character for tagWaitFPS frames.
				if ((mState.waitState & WAIT_EVERY) != 0)
				{
					mState.waitState |= WAIT_TIME;
				}
				boolean lbk = appendChar(c, false);
				if (lbk)
				{// 改行が必要な場合....
					// When the wrapped character comes right before an explicit newline, the last
					// run (in the plain case the new-line run holding only c) is removed, and c is
					// appended again, without the width test, to the run that is then last.
					int sp = skipTags(cr);
					if (mC[sp] == '\n')
					{// ...しかもこの文字の後に改行文字があるのなら
						// 今の行の最後の文字を次行の行頭に持っていく
						mArry.remove(mArry.size() - 1);
						appendChar(c, true);
					}
				}
				// Under <fast>, unless a per-character wait has priority, characters skip the
				// budget until one equals tagFastChar; that one ends the frame's work.
				if (U.B1ANY(mState.attr, A_FAST) && (!mState.waitPriorityThanFast))
				{
					if (cr == cw)
					{
						break;
					}
					// With no stop character (0) nothing matches, so everything buffered is shown
					// in one call unless a tag sets a wait first.
					if (mState.tagFastChar != c)
					{
						// 早送り中はカウントを減らさずに次の文字へ
						continue;
					}
				}
			}
			count--;
		}
		return (cr == cw);
	}

	void inccr()
	{
		cr = incc(cr);
	}

	/**
	 * Steps first and then reads, so it returns the character after the one cr pointed to.
	 */
	char inccrChr()
	{
		cr = incc(cr);
		return mC[cr];
	}

	/**
	 * update() calls this with cr just past '<'. It reads a name, then optional parameters after '
	 * ' or '=', and consumes the closing '>' plus one following newline. True means the tag was
	 * handled. False leaves cr past a "<<" pair or puts it back at crbk, and update() then shows
	 * the '<' as text, with the text after it read as ordinary characters.
	 */
	boolean tagCode()
	{
		char c = 0;
		String s;
		int i;
		int crbk;
		int c0 = 0;
		String as[] = new String[CTXT_TAG_MAX_PARAMS];
		boolean okTag = true;
		boolean isStartOfTag = false;
		// <c  => isStartOfTag = true
		// </c => isStartOfTag = false
		c = mC[cr];
		Log.v("CTextVP", "当前开始字符=" + c);
		crbk = cr;
		// "<<" stands for one '<': the second one is skipped and false makes update() show the
		// first.
		if (c == CTXT_TAG)
		{ // "<<" はタグではなく '<' の文字として扱う
			inccr();
			okTag = false;
		} 
		else if (c == '/')
		{
			c = inccrChr();
			if ((c == '/') && (inccrChr() == CTXT_TAG_CLOSE))
			{
				// "<//>" はタグとして扱わない
				c = inccrChr();
				if (c == '\n')
				{
					inccr();
				} else if (c == '\r')
				{
					inccr();
					inccr();
				}
				okTag = false;
			}
			isStartOfTag = false;
		} else
		{
			isStartOfTag = true;
		}

		Log.v("CtextVP", "当前字符位置:" + cr);
		if (!okTag)
		{
			return false;
		}

		i = 0;
		for (; true;)
		{
			if (i >= CTXT_TAG_MAX_NAMELEN)
			{
				break;
			}
			// '>'の時
			if (c == CTXT_TAG_CLOSE)
			{
				c = inccrChr();
				// After a bare "@" the newline is kept, so a touch wait at the end of a line still
				// breaks the line.
				if ((i != 1) || (sName[0] != '@'))
				{
					//'@'のみの時は改行処理しない
					if (c == '\n')
					{
						inccr();
					} else if (c == '\r')
					{
						inccr();
						inccr();
					}
				}
				break;
			} else if ((c == ' ') || (c == '='))
			{
				// " "の時は引数を読み込む
				c = inccrChr();
				boolean quotaIn = false;
				// Copies characters until a '>' outside quotes or until the length cap. Quote
				// characters are stored with the text, and c0 is bumped on exit to count the last
				// stored character.
				for (c0 = 0; c0 < CTXT_TAG_MAX_PARAMELEN; c0++)
				{
					sParam[c0] = c;
					c = inccrChr();
					if (c == CTXT_TAG_LITERALCHR)
					{
						if (quotaIn)
						{
							quotaIn = false;
						} else
						{
							quotaIn = true;
						}
					} else if ((c == CTXT_TAG_CLOSE) && !quotaIn)
					{
						c = inccrChr();
						if (c == '\n')
						{
							inccr();
							c0++;
						} else if (c == '\r')
						{
							inccr();
							inccr();
							c0++;
						} else
						{
							c0++;
						}
						break;
					} else if (c0 + 1 >= (CTXT_TAG_MAX_PARAMELEN - 1))
					{
						c0++;
						break;
					}
				}
				break;
			}
			sName[i] = c;
			c = inccrChr();
			i++;
		}

		// A name too long to fit is not a tag: cr goes back to crbk and the text is shown as
		// written.
		if (i >= CTXT_TAG_MAX_NAMELEN)
		{
			warn("CtextV nl >= MAX_NAMELEN: 当前字符号 = " + cr);
			cr = crbk;
			return false;
		}
		sName[i] = 0;
		sParam[c0] = 0; // 0終端
		s = ((new String(sName, 0, i)).toLowerCase());
		int ati = 0;
		Log.v("CTextVP执行命令", s);
		if (c0 > 0)
		{
			String sParamb = new String(sParam, 0, c0);
			Log.v("CTextVP命令参数", sParamb);
			if (debug(1))
			{
				dp(sParamb + ">");
			}
			// Example: "<c=255,0,0>" gives name "c", parameters "255,0,0", as = {"255","0","0"}
			// and ati 3. StringTokenizer returns no empty tokens, so "1,,2" gives two values, and
			// commas inside quotes still split. More than CTXT_TAG_MAX_PARAMS values do not fit in
			// as.
			StringTokenizer st = new StringTokenizer(sParamb, ",");
			while (st.hasMoreTokens())
			{
				as[ati++] = st.nextToken();
			}

		}
		AStr pstr = mArry.lastObject();
		// タグ名は小文字に変換済み
		int ti;
		// Finds the tag number by name; ti equals CTXT_TAGSN when no built-in name matches.
		for (ti = 0; true; ti++)
		{
			if (ti >= CTXT_TAGSN)
			{
				break;
			}
			if (s.equals(ATTRINFO_NAME[ti]))
			{
				break;
			}
		}
		// "</>" の時は最後に開いた属性タグを閉じる
		if (ti == 0 && mState.attr != 0)
		{
			// Example: in "<each><shake>ab</>", the pop returns A_SHAKE, tagBit2FNo() gives 21,
			// and the switch below then closes SHAKE as a closing tag.
			ti = tagBit2FNo(mStkTagA.pop());
			if (debug(1))
				dp("</:" + tagFNo2Name(ti) + (ti < CTXT_TAG_ATTR_STARTNO ? ":pop tag error!(x_x;)\n" : "") + ">");
		}
		// 定義済みのタグでない時はユーザーコマンドとして処理する
		if (ti >= CTXT_TAGSN)
		{
			// The user command gets a copy of the values; false rejects the tag like an overlong
			// name.
			String as2[] = U.createCopy(as);
			if (tagUserCommand(isStartOfTag, s, as2) == false)
			{
				warn("CtextV not tag:" + s);
				cr = crbk;
				okTag = false;
			} else
				okTag = true;
			return okTag;
		}
		int attr = 0;

		switch (ti)
		{
			case CTXT_TAG_0:
			break;
			// タグ制御/////////////////////////////////////////////////
			case CTXT_TAG_A: // A
			{
				// <a>, <af> and <f> are only valid as closing tags; an opening form is rejected
				// and shown as text.
				if (isStartOfTag)
				{
					cr = crbk;
					return false;
				}
				// </a> で全ての属性をクリア
				mStkTagA.reset();
				tagA();
			}
			break;
			case CTXT_TAG_AF: // AF
			{
				if (isStartOfTag)
				{
					cr = crbk;
					return false;
				}
				// </af> で全ての属性をクリア
				mStkTagA.reset();
				tagA();
				tagF();
			}
				break;
			case CTXT_TAG_F: // F
				if (isStartOfTag)
				{
					cr = crbk;
					return false;
				}
				tagF();
			break;
			case CTXT_TAG_R: //R ルビ
			{
				// Ruby text: a 9-size run placed at the end of the current run, raised by its own
				// height less 6 pixels, in a fixed pale color, keeping only A_DELAY from the
				// current attributes.
				AStr pstr1 = new AStr(mState); // 親のAStrと
				pstr1.size = 9; //そのフォントサイズ
				pstr1.height = fontHeight(pstr1.size);
				pstr1.width = stringWidth(as[0], pstr1.size);
				pstr1.x = pstr.x + pstr.width;
				pstr1.y = pstr.y - pstr1.height + 6;
				pstr1.s = as[0];//string;
				pstr1.r = pstr1.g = 255;pstr1.b = 208;pstr1.a = 255;//色
				pstr1.attr = mState.attr & A_DELAY;
				if ((mState.attr & A_DELAY) != 0)
				{
					pstr1.wTagDelayCt = mState.tagDelayBaseCt;
				}
				// Inserting it before the current run keeps that run last, so the following
				// characters continue in it.
				mArry.add(mArry.indexOf(pstr), pstr1);
			}
				break;
			case CTXT_TAG_SIZE: //SIZE
			{
				int nl;
				// <size=n> pushes the current size before switching, so nested sizes unwind in
				// order.
				if (isStartOfTag)
				{
					//<size=nn>           文字サイズ変更
					mStkTagSize.push(mState.size);
					nl = U.atoi(as[0]);
				}
				else
				{
					//</size>       文字サイズ変更解除
					nl = mStkTagSize.pop();
					// Popped sizes of 6 or less fall back to the default size.
					if (nl <= 6)
					{
						nl = mDefaultFontSize;
					}
				}
				tagSize(nl);
			}
				break;
			case CTXT_TAG_C: // C
			{
				if (isStartOfTag)
				{
					// Saves the current color packed by Color.rgb; tagC(int) unpacks it when </c>
					// pops it.
					mStkTagC.push(Color.rgb(mState.r, mState.g, mState.b));
					tagC(U.atoi(as[0]), U.atoi(as[1]), U.atoi(as[2]));
				} else
				{
					tagC(mStkTagC.pop());
				}
				break;
			}
			case CTXT_TAG_CLR: // CLR
				// A kind given here persists in tagClrKind, so a later plain <clr> reuses it.
				if (ati > 0)
				{
					mState.tagClrKind = U.atoi(as[0]);
				}
				tagClr(mState.tagClrKind, true);
				break;
			case CTXT_TAG_TOUCH: // TOUCH
			{
				tagTouch();
				if (debug(2))
				{
					dbgAStr(mArry);
				}
			}
			break;
			case CTXT_TAG_WAIT: // WAIT
			{
				// <wait=ms> holds every following character for that time; <wait> waits for text
				// animations to end; </wait=ms> is a single pause that drops the per-character
				// wait; </wait> cancels both.
				if (isStartOfTag)
				{
					Log.v("CTextVP", "正向等待处理:" + ati);
					if (ati > 0)
					{
						mState.waitPriorityThanFast = true;
						mState.waitState |= (WAIT_TIME | WAIT_EVERY);
						mState.tagWaitFPS = mState.tagWaitCt = U.INTms2FPS(
								mV.FPS, U.atoi(as[0]));
					} else
					{
						mState.waitState |= WAIT_TEXT_ANIM;
					}
				}
				else
				{
					Log.v("CTextVP", "逆向等待处理" + ati);
					mState.waitPriorityThanFast = false;
					if (ati > 0)
					{
						mState.waitState &= ~WAIT_EVERY;
						mState.waitState |= WAIT_TIME;
						mState.tagWaitFPS = mState.tagWaitCt = U.INTms2FPS(
								mV.FPS, U.atoi(as[0]));
					} else
					{
						mState.waitState &= ~(WAIT_TIME | WAIT_EVERY); //ウェイトキャンセル
						mState.tagWaitCt = 0;
						mState.tagWaitFPS = 0;
					}
				}
			}
			break;
			case CTXT_TAG_EACH: // EACH
			{
				// 開始時は未設定の時だけ、終了時は設定済みの時だけ属性を変更する
				if (isStartOfTag ? !U.B1(mState.attr, A_EACH) : !U.B0(mState.attr, A_EACH))
				{
					attr = A_EACH;
				}
			}
			break;
			case CTXT_TAG_DELAY: // DELAY
			{
				// <delay=ms> stores the delay as a frame count from U.INTms2FPS; </delay> sets it
				// back to 0.
				attr = A_DELAY;
				if (isStartOfTag)
				{
					mState.tagDelayBaseCt = U.INTms2FPS(mV.FPS,
							U.atoi(as[0]));
					if (pstr.width == 0)
					{ //まだ一文字も表示されていない時は現在の文字列に直接設定する
						pstr.wattr |= A_DELAY;
						pstr.wTagDelayCt = mState.tagDelayBaseCt;
					} else
					{
						// Otherwise the flag waits in mState.wattr until the next run copies it,
						// and copyFromTextState() then clears it, so only that first run carries
						// it.
						mState.wattr |= A_DELAY;
					}
				} else
				{
					mState.tagDelayBaseCt = 0;
				}
			}
			break;

			case CTXT_TAG_FAST:
			{
				attr = A_FAST;
				// Any <fast> or </fast> clears the stop character, so a plain <fast> runs with
				// none.
				mState.tagFastChar = 0;
				if (isStartOfTag)
				{
					if (ati > 0)
					{
						mState.tagFastChar = as[0].charAt(0);
						if (mState.tagFastChar == '\\')
						{ // '\\' は改行文字を表す
							mState.tagFastChar = '\n';
						}
					}
					mState.waitPriorityThanFast = false;
				}
			}
			break;

			case CTXT_TAG_MVFROMR:
			{
				attr = A_MVFROMR;
				if (isStartOfTag)
				{
					int sw = width();
					int sh = height();
					// The start offset is taken from U.rnd over minus to plus the view width and
					// height.
					mState.wx = U.rnd(-sw, sw);
					mState.wy = U.rnd(-sh, sh);
					if (pstr.width == 0)
					{ //まだ一文字も表示されていない時は現在の文字列に直接設定する
						pstr.wx = mState.wx;
						pstr.wy = mState.wy;
					}
				}
			}
			break;
			case CTXT_TAG_MVFROM:
			{
				attr = A_MVFROM;
				if (isStartOfTag)
				{
					mState.wx = U.atoi(as[0]);
					mState.wy = U.atoi(as[1]);
					if (pstr.width == 0)
					{ //まだ一文字も表示されていない時は現在の文字列に直接設定する
						pstr.wx = mState.wx;
						pstr.wy = mState.wy;
					}
				}
			}
			break;
			case CTXT_TAG_MVTO:
			{
				attr = A_MVTO;
				if (isStartOfTag)
				{
					if (ati > 0)
					{
						mState.wx = U.atoi(as[0]);
						// The target y is stored in content coordinates by adding drawOffset, the
						// same space the run y values use.
						mState.wy = U.atoi(as[1]) + mState.drawOffset;
					}
					else
					{
						// With no values the target is the horizontal middle less 8 pixels and the
						// line vertically centered in the view.
						mState.wx = width() / 2 - 8;
						mState.wy = ((height() - mState.maxLineHeight) / 2 + mState.drawOffset);
					}
					if (pstr.width == 0)
					{ //まだ一文字も表示されていない時は現在の文字列に直接設定する
						pstr.wx = mState.wx;
						pstr.wy = mState.wy;
					}
				}
			}
			break;
			case CTXT_TAG_REPUD:
			{
				attr = A_REPUD;
			}
			break;
			case CTXT_TAG_REPLR:
			{
				attr = A_REPLR;
			}
			break;
			case CTXT_TAG_ZOOMFROMRND:
			{
				attr = A_ZOOMFROMRND;
				if (isStartOfTag)
				{
					mState.wsize = U.rnd(4, mState.size * 4);
					if (pstr.width == 0)
					{ //まだ一文字も表示されていない時は現在の文字列に直接設定する
						pstr.wsize = mState.wsize;
					}
				}
			}
			break;
			case CTXT_TAG_ZOOMFROM:
			{
				attr = A_ZOOMFROM;
				if (isStartOfTag)
				{
					mState.wsize = U.atoi(as[0]);
					if (pstr.width == 0)
					{ //まだ一文字も表示されていない時は現在の文字列に直接設定する
						pstr.wsize = mState.wsize;
					}
				}
			}
			break;
			case CTXT_TAG_SHAKE:
			{
				attr = A_SHAKE;
			}
			break;
			case CTXT_TAG_SHAKEFRAME:
			{
				attr = A_SHAKEFRAME;
				if (isStartOfTag)
				{
					// Saves mX and mY; draw() jitters them around these values and the closing tag
					// puts them back.
					mState.tagShakeFrameX = mX;
					mState.tagShakeFrameY = mY;
				} else
				{
					mState.attr &= ~A_SHAKEFRAME;
					mX = mState.tagShakeFrameX;
					mY = mState.tagShakeFrameY;
				}
			}
			break;
			case CTXT_TAG_SHINE:
			{
				attr = A_SHINE;
			}
			break;
			case CTXT_TAG_FDIN:
			{
				attr = A_FDIN;
				if (isStartOfTag)
				{
					mState.wa = 0;
					// The alpha step is 255 divided by the fade frames, 800 ms by default.
					// Example: if U.INTms2FPS returns 40, the step is 255 / 40 = 6 and alpha
					// passes 255 on the 43rd frame.
					mState.tagFd = 255
							/ U.INTms2FPS(mV.FPS, ati > 0 ? U.atoi(as[0]) : 800);
					if (pstr.width == 0)
					{
						pstr.wa = 0;
						pstr.wTagFd = mState.tagFd;
					}
				}
			}
			break;
			case CTXT_TAG_FDOUT:
			{
				attr = A_FDOUT;
				if (isStartOfTag)
				{
					mState.wa = 255;
					mState.tagFd = 255
							/ U.INTms2FPS(mV.FPS, ati > 0 ? U.atoi(as[0]) : 800);
					if (pstr.width == 0)
					{
						pstr.wa = 255;
						pstr.wTagFd = mState.tagFd;
					}
				}
			}
			break;
			case CTXT_TAG_FDINOUT:
			{
				attr = A_FDINOUT;
				if (isStartOfTag)
				{
					// In wattr, A_FDINOUT marks the rising half of the pulse; draw() flips it at
					// 255 and again at 0.
					mState.wattr |= A_FDINOUT;
					mState.wa = 0;
					mState.tagFd = 255
							/ U.INTms2FPS(mV.FPS, ati > 0 ? U.atoi(as[0]) : 800);
					if (pstr.width == 0)
					{
						pstr.wa = 0;
						pstr.wattr |= A_FDINOUT;
						pstr.wTagFd = mState.tagFd;
					}
				} else
				{
					mState.wattr &= ~A_FDINOUT;
				}
			}
			break;
			case CTXT_TAG_VAL: //Tag変数処理命令
			{
				if (ati > 0)
				{
					// The whole value is one expression, e.g. <val=hp+10>.
					tagVal(as[0]);
				} else
				{
					tagValReset();
				}
			}
			break;
			case CTXT_TAG_PLAYSE: //効果音再生
			{
				tagPlaySE(as[0]);
			}
			break;
			case CTXT_TAG_STOPSE: //効果音停止
			{
				tagStopSE();
			}
			break;
			case CTXT_TAG_PLAYBGM: //BGM再生
			{
				// Channel is the second value, default 0; tagPlayBGM() ignores channels above 1.
				int nl = (ati < 2) ? 0 : U.atoi(as[1]);
				tagPlayBGM(as[0], nl);
			}
			break;
			case CTXT_TAG_STOPBGM: //BGM停止
			{
				// Defaults: channel 0 and 2000 passed as the stop time.
				int nl = (ati < 1) ? 0 : U.atoi(as[0]);
				int nl2 = (ati < 2) ? 2000 : U.atoi(as[1]);
				tagStopBGM(nl, nl2);
			}
			break;
			case CTXT_TAG_IMAGE: //<image=filename,番号>
			{
				// The tag's effect number is passed to CImageVP as wipe kind effNo + 1: 0 shows the
				// image at once, 1 (the default) blends it in.
				int effNo = (ati > 1) ? U.atoi(as[1]) : 1;
				tagImage(as[0], effNo);
			}
			break;
			case CTXT_TAG_FILL: //<fill=r(0-255),g(0-255),b(0-255),alpha,番号>
			{
				// With fewer than three values the fill is opaque black with effect 1.
				int r = 0, g = 0, b = 0, alpha = 255, effNo = 1;
				if (ati >= 3)
				{
					r = U.atoi(as[0]);
					g = U.atoi(as[1]);
					b = U.atoi(as[2]);
					if (ati > 3)
					{
						alpha = U.atoi(as[3]);
						if (ati > 4)
						{
							effNo = U.atoi(as[4]);
						}
					}
				}
				tagFill(r, g, b, alpha, effNo);
			}
			break;
			case CTXT_TAG_CSET: //Tag文字image表示 <cset=キャラ名,imagefile,x位置,y位置>
			{
				// Needs four values; only the first character of the third and fourth is used as
				// the position letter.
				tagCSet(as[0], as[1], as[2].charAt(0), as[3].charAt(0));
			}
			break;
			case CTXT_TAG_CCLR: //Tag文字imageをクリア
			{
				if (ati < 1)
				{
					tagCClr();
				} else
				{
					tagCClr(as[0]);
				}
			}
			break;
			case CTXT_TAG_SLIDE: //画面スライド <slide=FileName,startNo,endNo>
			{
				// Needs three values: file prefix, first and last image number.
				tagSlide(as[0], U.atoi(as[1]), U.atoi(as[2]));
			}
			break;
		}
		// 属性を持つタグの時はアトリビュート属性（REPUD,DELAY等）を設定/解除
		if (attr != 0)
		{
			// Opening an attribute tag sets the bit and pushes it, so "</>" can close the latest
			// one.
			if (isStartOfTag)
			{
				mState.attr = U.B1SET(mState.attr, attr);
				mStkTagA.push(attr);
				if (pstr.width == 0)
				{
					pstr.attr |= attr;
				} else
				{
					// Text already in the current run keeps its old attributes; addNew() starts a
					// run that copies the new state.
					addNew();
				}
			} else
			{
				mState.attr = U.B0RESET(mState.attr, attr);
				// Closing always starts a new run, so text shown earlier keeps its animation.
				addNew();
			}
		}
		return true;
	}

	/**
	 * Hook for extra tags: this version handles none and returns false, which rejects every
	 * unknown name.
	 */
	boolean tagUserCommand(boolean flag, String s, String as[])
	{
		//サブクラスで独自のタグコマンドを処理する。処理した場合はtrueを返す
		return false;
	}

	/**
	 * Maps one attribute bit to its tag number by searching ATTRINFO_BIT; e.g. A_SHAKE (1 << 11)
	 * gives 21. No match gives 0, the empty tag.
	 */
	int tagBit2FNo(int nl)
	{
		int ti = 0;
		for (int i = CTXT_TAG_ATTR_STARTNO; i < CTXT_TAGSN; i++) //属性タグの中からビットが一致するものを探す
		{
			if (ATTRINFO_BIT[i] == nl)
			{
				ti = i;
				break;
			}
		}
		return ti;
	}

	String tagFNo2Name(int fid)
	{
		return (fid >= CTXT_TAGSN) ? "UnknownTag" : ATTRINFO_NAME[fid];
	}

	String tagBit2Name(int nl)
	{
		return tagFNo2Name(tagBit2FNo(nl));
	}

	/**
	 * Clears every attribute and any timed wait, and starts a new run so earlier text keeps its
	 * effects.
	 */
	void tagA()
	{
		mState.attr = 0;
		mState.waitState &= ~(WAIT_TIME | WAIT_EVERY); //ウェイトキャンセル
		addNew();
	}

	void tagF()
	{
		tagC(255, 255, 255);
		tagSize(mDefaultFontSize);
	}

	/**
	 * Auto mode releases the wait after 600 ms plus 90 ms per character shown since the last
	 * touch; 20 characters give 2400 ms, converted to frames by U.INTms2FPS.
	 */
	void tagTouch()
	{
		if (fastForward)
		{
			//早送り状態の時は何も処理しない
			return;
		}
		mState.cursAlpha = 0;
		mState.cursAlphaFlag = false;
		int n = U.INTms2FPS(mV.FPS, 600 + mState.tagTouchCountSize * 90);//表示した文字数に応じた自動送り時間
		if (mState.tagTouchAutoMode)
		{
			mState.tagTouchCount = n;
		}
		mState.waitState |= WAIT_TOUCH;
	}

	/**
	 * Switching auto mode on during a touch wait starts the countdown at once.
	 */
	void tagTouchSetAutoMode(boolean sw)
	{
		mState.tagTouchAutoMode = sw;
		if (sw && (mState.waitState & WAIT_TOUCH) != 0)
		{
			mState.tagTouchCount = U.INTms2FPS(mV.FPS, 600 + mState.tagTouchCountSize * 90);
		}
	}

	/**
	 * At the start of a line with no text yet, the empty run is resized in place and sets the line
	 * advance; otherwise a new run starts and the line advance only grows, so a mixed line is
	 * spaced by its tallest font.
	 */
	void tagSize(int nl)
	{
		if (mState.size != nl)
		{
			AStr pstr = mArry.lastObject();
			if ((pstr.x == CTXT_MARGINX) && (pstr.width == 0))
			{
				pstr.size = mState.size = nl;
				pstr.height = fontHeight(nl) + CTXT_LINE_SPACE;
				mState.maxLineHeight = pstr.height;
			} else
			{
				mState.size = nl;
				pstr = addNew();
				if (pstr.height > mState.maxLineHeight)
				{
					mState.maxLineHeight = pstr.height;
				}
			}
		}
	}

	/**
	 * Unpacks a Color.rgb value; the mask drops the alpha byte, so 0xFFFF8000 gives 255, 128, 0.
	 */
	void tagC(int nl)
	{
		tagC((nl & 0xff0000) >> 16, (nl & 0xff00) >> 8, nl & 0xff);
	}

	/**
	 * A run starts only when the color really changes, which avoids empty runs for repeated tags.
	 */
	void tagC(int r, int g, int b)
	{
		if ((mState.r != r) || (mState.g != g) || (mState.b != b))
		{
			mState.r = r;
			mState.g = g;
			mState.b = b;
			addNew();
		}
	}

	/**
	 * Kind 0 clears at once. Other kinds give each visible run an exit animation and set WAIT_CLR
	 * with WAIT_TEXT_ANIM; update() clears once doneTextAnimation() reports the runs done. all
	 * first copies the screen to the backlog.
	 */
	void tagClr(int nl, boolean all)
	{
		if (all)
		{
			addLog();
		}
		if (nl == 0)
		{
			clr();
			return;
		}
		mState.waitState |= WAIT_CLR | WAIT_TEXT_ANIM;
		int offset = mState.drawOffsetSmoothScroll;
		// Relies on y order: the first run more than 100 pixels below the view ends the loop.
		// Empty runs and runs above the view are left alone.
		int ylimit = offset + height() + 100;
		int ti = 0;
		for (int i = 0; i < mArry.size(); i++)
		{
			AStr pstr = mArry.get(i);
			if ((pstr.width == 0) || (pstr.y + pstr.height <= offset))
			{
				continue;
			}
			if (pstr.y > ylimit)
			{
				return;
			}
			// Each kind replaces the run's attributes: 1 fades out over 300 ms, 2 to 4 fade over
			// 500 ms while sliding, 5 fades while moving to the center.
			if (nl == 1)
			{
				pstr.attr = A_FDOUT;
				pstr.wTagFd = 255 / U.INTms2FPS(mV.FPS, 300);
				pstr.wa = pstr.a;
			} else if (nl == 2)
			{
				// The run is moved 100 pixels down with a start offset of -100, so it is first
				// drawn where it was and glides down 100 pixels as draw() shrinks the offset.
				pstr.attr = A_FDOUT | A_MVFROM;
				pstr.wTagFd = 255 / U.INTms2FPS(mV.FPS, 500);
				pstr.wa = pstr.a;
				pstr.wx = 0;
				pstr.wy = 0 - 100;
				pstr.y += 100;
			} else if (nl == 3)
			{
				pstr.attr = A_FDOUT | A_MVFROM;
				pstr.wTagFd = 255 / U.INTms2FPS(mV.FPS, 500);
				pstr.wa = pstr.a;
				pstr.wx = -200;
				pstr.wy = 0;
				pstr.x += 200;
			} else if (nl == 4)
			{
				pstr.attr = A_FDOUT | A_MVFROM;
				pstr.wTagFd = 255 / U.INTms2FPS(mV.FPS, 500);
				pstr.wa = pstr.a;
				// Runs alternate by count: odd ones slide 400 pixels right, even ones 400 pixels
				// left.
				ti++;
				if ((ti & 1) != 0)
				{
					pstr.x += 400;
					pstr.wx = -400;
					pstr.wy = 0;
				} else
				{
					pstr.x -= 400;
					pstr.wx = 400;
					pstr.wy = 0;
				}
			} else if (nl == 5)
			{
				pstr.attr = A_FDOUT | A_MVTO;
				pstr.wTagFd = 255 / U.INTms2FPS(mV.FPS, 500);
				pstr.wa = pstr.a;
				pstr.wx = (width() - pstr.width) / 2;
				pstr.wy = (height() - pstr.height) / 2 + mState.drawOffset;
			}
		}
	}

	/**
	 * Full reset: attribute stack, state, runs and buffered text; clearlog chooses whether the
	 * screen is first copied to the backlog.
	 */
	void clrReset(boolean clearlog)
	{
		mStkTagA.reset();
		resetStatus();
		tagClr(0, clearlog);
		cw = 0;
		cr = 0;
	}

	/**
	 * Needs setTagImageVP() first. The wait lasts until eventWipeEnd() reports the fade done;
	 * under fast forward the fade time is 0.
	 */
	void tagImage(String fname, int effNo)
	{
		int ftime = (fastForward) ? 0 : 800;
		mState.waitState |= WAIT_IMAGE_ANIM;
		mImgVP.addCImageVPEvent(this);//終了イベントを待機する
		mImgVP.setImageFit(fname, effNo + 1, ftime, 255); //画像フェード処理
	}

	void tagFill(int r, int g, int b, int alpha, int effNo)
	{
		int ftime = (fastForward) ? 0 : 800;
		mState.waitState |= WAIT_IMAGE_ANIM;
		mImgVP.addCImageVPEvent(this);//終了イベントを待機する
		mImgVP.setColor(Color.rgb(r, g, b), effNo + 1, ftime, alpha);
	}

	/**
	 * Only channels 0 and 1 are handled here; the sound effect slot 2 is stopped by tagStopSE().
	 */
	void tagStopBGM(int channel, int ftime)
	{
		if (channel > 1)
		{
			return;
		}
		if (mTagBGM[channel] != null)
		{
			mTagBGM[channel].stop(ftime);
		}
	}

	void tagStopSE()
	{
		if (mTagBGM[2] == null)
		{
		} else
		{
			mTagBGM[2].stop(2000);
		}
	}

	/**
	 * Creates the player for a channel on first use and reuses it afterwards.
	 */
	void tagPlayBGM(String fName, int channel)
	{
		if (channel <= 1)
		{
			if (mTagBGM[channel] == null)
			{
				mTagBGM[channel] = new CSoundBGM();
			}
			mTagBGM[channel].play(fName);
		}
	}

	void tagPlaySE(String fName)
	{
		if (mTagBGM[2] == null)
		{
			mTagBGM[2] = new CSoundBGM();
		}
		mTagBGM[2].play(fName, 1);
	}

	/**
	 * The text before the first '=', '+' or '-' is the variable name and the rest is the operand;
	 * a missing variable starts at 0.
	 */
	void tagVal(String param)
	{
		int k;
		int cc = 0;
		int paramlen = param.length();
		for (k = 0; k < paramlen; k++)
		{
			cc = param.charAt(k);
			if ((cc == '=') || (cc == '+') || (cc == '-'))
			{
				break;
			}
		}
		// Examples: "hp=5" stores 5; "hp+10" with hp at 5 stores 15; "hp" alone matches no
		// operator and stores its current value, or 0 if new.
		String varstr = (k >= paramlen) ? param : param.substring(0, k);
		int varInt = 0, tmpInt;
		if (mTagValDic.containsKey(varstr))
		{
			varInt = mTagValDic.get(varstr);
		}
		if (debug(1))
		{
			dpool(" (" + varstr + ":" + varInt + " -> ");
		}
		k++; //演算子の次から値を切り出す
		if (cc == '=')
		{
			tmpInt = U.atoi(param.substring(k, paramlen));
			varInt = tmpInt;
			if (debug(1))
			{
				dpool("=");
			}
		} else if (cc == '+')
		{
			tmpInt = U.atoi(param.substring(k, paramlen));
			varInt += tmpInt;
			if (debug(1))
			{
				dpool("+" + tmpInt + "=");
			}
		} else if (cc == '-')
		{
			tmpInt = U.atoi(param.substring(k, paramlen));
			varInt -= tmpInt;
			if (debug(1))
			{
				dpool("-" + tmpInt + "=");
			}
		}
		mTagValDic.put(varstr, varInt);
		if (debug(1))
		{
			dp(varInt + ")");
		}
	}

	//TagVal辞書の変数をクリアする
	void tagValReset()
	{
		mTagValDic.clear();
	}

	//<cset=キャラ名,画像ファイル名,L|C|R(x位置),T|C|B(y位置)>
	void tagCSet(String charName, String fname, char posX, char posY)
	{
		// The picture is scaled by CTXT_MAG_CHARIMAGE percent and placed by letter: L or R against
		// the left or right edge of mV, T or B against its top or bottom, any other letter
		// centered, either case accepted.
		Bitmap imgbmp = U.loadImage(fname);
		int imgw = imgbmp.getWidth() * CTXT_MAG_CHARIMAGE / 100;
		int imgh = imgbmp.getHeight() * CTXT_MAG_CHARIMAGE / 100;
		CImageVP vp = new CImageVP(mV, 0, 0, imgw, imgh);
		mV.addParts(vp, 101);
		int px, py;
		char poscharX, poscharY;
		vp.setImage(imgbmp);
		TagCSetInfo pCS = mTagCharDic.get(charName);
		if ((posX == 'L') || (posX == 'l'))
		{
			px = 0;
			poscharX = 'L';
		} else if ((posX == 'R') || (posX == 'r'))
		{
			poscharX = 'R';
			px = mV.width() - imgw;
		} else
		{
			poscharX = 'C';
			px = (mV.width() - imgw) / 2;
		}
		if ((posY == 'T') || (posY == 't'))
		{
			poscharY = 'T';
			py = 0;
		} else if ((posY == 'B') || (posY == 'b'))
		{
			poscharY = 'B';
			py = mV.height() - imgh;
		} else
		{
			poscharY = 'C';
			py = (mV.height() - imgh) / 2;
		}
		vp.setSize(px, py, imgw, imgh);
		// A name already in use has its old view removed and its entry updated, so each name shows
		// one picture.
		if (pCS == null)
		{
			pCS = new TagCSetInfo(fname, vp, poscharX, poscharY);
			mTagCharDic.put(charName, pCS);
		} else
		{
			mV.delParts(pCS.vp);
			pCS.vp = vp;
			pCS.file = fname;
			pCS.xpos = poscharX;
			pCS.ypos = poscharY;
		}
	}

	//<cclr>,<cclr=キャラ名>で、表示されている文字イメージをクリアする
	void tagCClr()
	{
		// Removes every picture view, then empties the dictionary.
		Iterator<Map.Entry<String, TagCSetInfo>> it = mTagCharDic.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, TagCSetInfo> pe = it.next();
			mV.delParts(pe.getValue().vp);
		}
		mTagCharDic.clear();
	}

	/**
	 * Unknown names are ignored.
	 */
	void tagCClr(String charName)
	{
		TagCSetInfo pCS = mTagCharDic.get(charName);
		if (pCS == null)
		{
			return;
		}
		mV.delParts(pCS.vp);
		mTagCharDic.remove(charName);
	}

	//<slide=ファイル名,開始番号,終了番号> タグ
	// スライド操作用のボタンを配置し、自動送りカウンタを設定する
	void tagSlide(String fname, int startNo, int endNo)
	{
		// Shows the first image, blocks text with WAIT_SLIDE until eventClick() passes the last
		// image, and adds two buttons at the bottom corners; the left one stays hidden on the
		// first image.
		mSlideFile = fname;
		mSlideNowNo = startNo;
		mSlideStartNo = startNo;
		mSlideEndNo = endNo;
		mSlideAutoCounter = U.INTms2FPS(mV.FPS, SLIDE_AUTO_TIME);
		mImgVP.setImageFit(fname + startNo);
		mState.waitState |= WAIT_SLIDE;
		Bitmap imgbmp1 = U.loadImage("bt_left");
		Bitmap imgbmp2 = U.loadImage("bt_right");
		mSlideL = new CImageButtonVP(mV, this, 0, mV.height() - imgbmp1.getHeight(), imgbmp1, null, null);
		// The right button is labelled with position over count; start 3 and end 5 give "1/3".
		mSlideR = new CImageButtonVP(mV, this, mV.width() - imgbmp2.getWidth(), mV.height() - imgbmp2.getHeight(), imgbmp2, null, "1/" + (endNo - startNo + 1));
		mV.addParts(mSlideL, LV_FRONT);
		mV.addParts(mSlideR, LV_FRONT);
		mSlideL.setVisible(false);
	}

	// バックログ表示の切り替え
	public void setBackLogMode(boolean sw)
	{
		// Entering copies the screen into the log and scrolls to its end: total height minus view
		// height, or 0 when the log is shorter than the view. Leaving removes the runs added on
		// entry.
		if (sw)
		{
			if ((mState.waitState & WAIT_BACKLOG) == 0)
			{
				mState.waitState |= WAIT_BACKLOG;
				mAddLogN = addLog();
				mArryLogOffset = mLogHeight = getTextTotalHeight(mArryLog) - height();
				if (mArryLogOffset < 0)
				{
					mArryLogOffset = 0;
				}
			}
		} else
		{
			if ((mState.waitState & WAIT_BACKLOG) != 0)
			{
				mArryLog.removeSize(mArryLog.size() - mAddLogN, mAddLogN);
				mState.waitState &= ~WAIT_BACKLOG;
			}
		}
	}

	public void setLineSpace(int space)
	{
		// The line advance only grows here, so a smaller space takes effect from the next new
		// line.
		CTXT_LINE_SPACE = space;
		mState.maxLineHeight = Math.max(mState.maxLineHeight, fontHeight(mState.size) + CTXT_LINE_SPACE);
	}

	public void setMagCharImage(int mag)
	{
		CTXT_MAG_CHARIMAGE = mag;
	}

	public void setTagImageVP(CImageVP vp)
	{
		// eventWipeEnd() recognises this view by the name set here.
		mImgVP = vp;
		mImgVP.setName("ImgADVP");
	}

	//////////////////////////////////////////////////////////////////
	@Override
	public void eventWipeEnd(CImageVP vp)
	{
		// Only the view named in setTagImageVP() ends the image wait; the listener is removed so
		// later wipes do not call back.
		if ("ImgADVP".equals(vp.name()))
		{
			mState.waitState &= ~WAIT_IMAGE_ANIM;
			vp.delCImageVPEvent();
		}
	}

	// タッチ待ちを解除する
	void doTouch()
	{
		// Also resets the count of characters shown, which sets the next auto touch time.
		mState.waitState &= ~WAIT_TOUCH;
		mState.tagTouchCountSize = 0;
	}

	// 表示中のテキストをバックログへ追加する
	int addLog()
	{
		// Trims the log to roughly the last 1600 pixels of lines, appends copies of the screen
		// runs up to the last non-empty one, then adds a blank gap run. Returns how many runs were
		// appended, 0 when the screen has no text.
		int sumheight = 0, addn = 0;
		UArrayList<AStr> plog = mArryLog;
		AStr pstr, pstr0 = null;
		int y = -1;
		for (int i = plog.size() - 1; i >= 0; i--)
		{
			pstr = plog.get(i);
			if (y != pstr.y)
			{
				sumheight += pstr.height;
				y = pstr.y;
			}
			if (sumheight >= 1600)
			{ // ログが長くなりすぎた時は古いものを削除し、座標を詰める
				// Older entries are cut with removeSize(0, i) and the rest shifted so the first
				// one sits at y 0.
				plog.removeSize(0, i);
				int py = plog.get(0).y; //一番上に来たものの座標からずらす
				for (int j = 0; j < plog.size(); j++)
				{
					pstr = plog.get(j);
					pstr.y -= py;
				}
				break;
			}
		}
		int n = mArry.size();
		for (; n > 0; n--)
		{ //ログ・アペンド
			if (mArry.get(n - 1).width != 0)
			{
				break;
			}
		}
		if (n == 0)
		{
			return 0;
		}
		pstr0 = plog.lastObject();
		// Shifts screen y values so the copy starts under the log's last entry. Example: last
		// entry at 300 with height 28 and first screen run at 10 give iy 318, so a run at 10 lands
		// at 10 + 318 + 10 = 338.
		int iy = -mArry.get(0).y + (pstr0 != null ? pstr0.y + pstr0.height : 0);
		for (int i0 = 0; i0 < n; i0++)
		{
			pstr = mArry.get(i0);
			pstr0 = new AStr();
			pstr0.s = pstr.s;
			pstr0.size = pstr.size;
			pstr0.attr=0;
			pstr0.width = pstr.width;
			pstr0.height = pstr.height;
			pstr0.x = pstr.x;
			pstr0.y = pstr.y + iy + CTXT_MARGINY;
			pstr0.a = 255;
			pstr0.r = pstr.r;
			pstr0.g = pstr.g;
			pstr0.b = pstr.b;
			plog.add(pstr0);
			addn++;
		}
		// An empty run adds a gap of CTXT_LINE_SPACE + 8 pixels below the appended block.
		pstr = new AStr();//一行空け
		pstr.s = "";
		pstr.size = pstr0.size;
		pstr.attr = 0;
		pstr.width = 0;
		pstr.height = CTXT_LINE_SPACE + 8;
		pstr.x = CTXT_MARGINX;
		pstr.y = pstr0.y + pstr0.height;
		plog.add(pstr);
		addn++;
		return addn;
	}

	/**
	 * Bottom of the last entry, which is the total height only because entries are kept in y
	 * order.
	 */
	public int getTextTotalHeight(UArrayList<AStr> array)
	{
		int lastO = array.size();
		if (lastO > 0)
		{
			AStr pstr = array.get(lastO - 1);
			return pstr.y + pstr.height;
		}
		return 0;
	}

	/**
	 * Records where the touch started for the move and up handlers; any touch also ends fast
	 * forward.
	 */
	@Override
	protected boolean eventTouchDown(int x, int y)
	{
		mTouchDownX = x;
		mTouchDownY = y;
		mArryLogOffsetSave = mArryLogOffset;
		if (fastForward)
		{
			fastForward = false;
			if (debug(4))
			{
				U.B1SET(mState.attr, A_FDIN);
				mState.tagClrKind = 1;
			}
		}
		return true;
	}

	@Override
	protected void eventTouchMove(int x, int y)
	{
		// Dragging down lowers the offset toward older text; the result stays between 0 and
		// mLogHeight.
		if ((mState.waitState & WAIT_BACKLOG) != 0)
		{ // LOGモードの時
			int offset = y - mTouchDownY;
			mArryLogOffset = mArryLogOffsetSave - offset;
			if (mArryLogOffset >= 0)
			{
				if (mArryLogOffset > mLogHeight)
				{
					mArryLogOffset = mLogHeight;
				}
			} else
			{
				mArryLogOffset = 0;
			}
		}
	}

	@Override
	protected void eventTouchUp(int x, int y, boolean doubleTap)
	{
		// Outside the backlog, a vertical swipe of more than half the view height opens it, unless
		// a clear, image, menu or slide wait is active. During a slide a tap advances the image.
		// Otherwise a tap releases the touch wait, and a right swipe of more than 65% of the width
		// (312 pixels at width 480) also turns on fast forward.
		if (doubleTap && ((mState.waitState & WAIT_BACKLOG) != 0))
		{
			// A double tap leaves backlog mode; outside it, the second tap counts as a tap.
			setBackLogMode(false);
		} else if (((mState.waitState & WAIT_BACKLOG) == 0)
				&& U.B0ALL(mState.waitState, WAIT_CLR | WAIT_IMAGE_ANIM | WAIT_MENU | WAIT_SLIDE)
				&& (Math.abs(y - mTouchDownY) > (height() / 2)))
		{
			setBackLogMode(true);
		} else if ((mState.waitState & WAIT_SLIDE) != 0)
		{
			eventClick(mSlideR);
		} else
		{
			if (U.B0ALL(mState.waitState,
					WAIT_BACKLOG | WAIT_MENU | WAIT_SLIDE) && (x - mTouchDownX) > (width() * 65 / 100))
			{
				fastForward = true;
				if (debug(4))
				{
					U.B0RESET(mState.attr, A_FDIN);
					mState.tagClrKind = 0;
				}
			}
			doTouch();
		}
	}

	@Override
	public void eventClick(CImageButtonVP pvp)
	{
		// Passing the last image ends the slide wait and removes both buttons; otherwise the
		// image, the label and the auto counter are updated.
		if (pvp == mSlideR)
		{
			mSlideNowNo++;
			if (mSlideNowNo > mSlideEndNo)
			{
				mState.waitState &= ~WAIT_SLIDE;
				mV.delParts(mSlideL);
				mV.delParts(mSlideR);
				return;
			} else if (mSlideNowNo > mSlideStartNo)
			{
				mSlideL.setVisible(true);
			}
			mImgVP.setImageFit(mSlideFile + mSlideNowNo);
			// Example: start 3, end 5, now 4 gives "2/3".
			mSlideR.setButtonText((mSlideNowNo - mSlideStartNo + 1) + "/" + (mSlideEndNo - mSlideStartNo + 1));
			mSlideAutoCounter = U.INTms2FPS(mV.FPS, SLIDE_AUTO_TIME);
		} else if (pvp == mSlideL)
		{
			// The left button does nothing on the first image and is hidden again on reaching it.
			if (mSlideNowNo <= mSlideStartNo)
			{
				return;
			}
			mSlideNowNo--;
			if (mSlideNowNo == mSlideStartNo)
			{
				mSlideL.setVisible(false);
			}
			mImgVP.setImageFit(mSlideFile + mSlideNowNo);
			mSlideR.setButtonText((mSlideNowNo - mSlideStartNo + 1) + "/" + (mSlideEndNo - mSlideStartNo + 1));
			mSlideAutoCounter = U.INTms2FPS(mV.FPS, SLIDE_AUTO_TIME);
		}
	}

	@Override
	public void eventMoved(CImageButtonVP pvp)
	{
	}

	// テキスト表示の状態
	class tState
	{
		/**
		 * tagFastChar 0 means no stop character. Fields starting with w hold start values that new
		 * runs copy; tagWaitCt counts down frames and is reloaded from tagWaitFPS.
		 */
		char tagFastChar;
		int r, g, b, size, attr, wattr, wx, wy, maxLineHeight, drawOffset,
				drawOffsetSmoothScroll, tagShakeFrameX, tagShakeFrameY,
				tagRepUDBaseCt, tagRepUDCt, tagWaitCt, tagWaitFPS,
				tagDelayBaseCt, wa, tagFd, wsize, cursAlpha, tagTouchCountSize,
				tagTouchCount;
		/**
		 * Bit set of WAIT_* flags; any bit other than WAIT_EVERY stops update() from reading text.
		 */
		int waitState;
		boolean tagTouchAutoMode;
		int tagClrKind;
		boolean waitPriorityThanFast, cursAlphaFlag;
	}

	/**
	 * One run of text with one style, at x, y in content coordinates; the fields starting with w
	 * are its animation working values, which draw() changes each frame.
	 */
	class AStr
	{
		int r, g, b, size, attr, x, y, wx, wy, wsize, wa, wattr, width, height,
				wTagDelayCt, wTagFd, a, wTagRepUDCt;
		String s;

		AStr()
		{
		}

		AStr(tState pst)
		{
			a = 255;
			s = "";
			copyFromTextState(pst);
		}

		/**
		 * Takes style and height from the state. The animation values are copied only when the
		 * U.B1ANY test on attr with the mask excluding A_EACH and A_FAST passes; that copy also
		 * clears A_DELAY in the state's wattr, so only the first run after <delay> gets it.
		 */
		void copyFromTextState(tState pst)
		{
			r = pst.r;
			g = pst.g;
			b = pst.b;
			size = pst.size;
			attr = pst.attr;
			height = CTextVP.this.fontHeight(size) + CTextVP.this.CTXT_LINE_SPACE;
			if (U.B1ANY(attr, ~(A_EACH | A_FAST)))
			{
				wx = pst.wx;
				wy = pst.wy;
				wattr = pst.wattr;
				wsize = pst.wsize;
				wa = pst.wa;
				wTagRepUDCt = pst.tagRepUDCt;
				wTagDelayCt = pst.tagDelayBaseCt;
				wTagFd = pst.tagFd;
				pst.wattr &= ~A_DELAY;
			}
			
		}

		void dealloc()
		{
			s = null;
		}

		/**
		 * Called for each new per-character or per-line run so animations differ per run: random
		 * tags re-roll their start, fades restart, and each repeat run bumps the shared phase by
		 * 2, so successive runs copy phases 2 apart.
		 */
		void setAttrAfter2ndChar(tState pst)
		{
			int sw, sh;
			if (U.B1(attr, A_MVFROMR))
			{
				sw = CTextVP.this.width();
				sh = CTextVP.this.height();
				wx = U.rnd(-sw, sw);
				wy = U.rnd(-sh, sh);
			}
			if (U.B1(attr, A_ZOOMFROMRND))
			{
				wsize = U.rnd(4, size * 4);
			}
			if (U.B1ANY(attr, A_REPLR | A_REPUD))
			{
				pst.tagRepUDBaseCt = pst.tagRepUDCt = pst.tagRepUDBaseCt + 2;
			}
			if (U.B1ANY(attr, A_FDIN | A_FDINOUT))
			{
				wa = 0;
			}
			if (U.B1(attr, A_FDOUT))
			{
				wa = 1;
			}
		}
	}

	/**
	 * In backlog mode only the log is painted. Otherwise the scroll eases toward drawOffset by a
	 * tenth of the gap plus 4 per frame (gap 100 gives 14, then 12), the runs are painted, and
	 * during a touch wait the cursor blinks and the auto countdown runs.
	 */
	@Override
	protected void draw()
	{
		
		if ((mState.waitState & WAIT_BACKLOG) != 0)
		{
			//ログ表示用モード
			cv.drawColor(0xb0000000);
			draw(mArryLog, mArryLogOffset, height());
		} else
		{
			int n = mState.drawOffset - mState.drawOffsetSmoothScroll;
			if (n != 0)
			{
				n = n / 10 + 4;
				mState.drawOffsetSmoothScroll += n;
				if (mState.drawOffsetSmoothScroll > mState.drawOffset)
				{
					mState.drawOffsetSmoothScroll = mState.drawOffset;
				}
			}
			draw(mArry, mState.drawOffsetSmoothScroll, height());
			//
			if ((mState.waitState & WAIT_TOUCH) != 0)
			{
				drawCurs();
				if (mState.tagTouchAutoMode)
				{
					if ((--mState.tagTouchCount) <= 0)
					{
						doTouch();
					}
				}
			}
		}
	}
	
	/**
	 * Places the cursor after the last run, on the next line when it would not fit, and scrolls so
	 * it stays visible. In auto mode it stays fully shown; otherwise alpha ramps up and down by
	 * CTXT_CURS_BLINK.
	 */
	void drawCurs()
	{
		// カーソルを描画する
		AStr pstr = mArry.lastObject();
		int curs_x = pstr.x + pstr.width;
		int curs_y = pstr.y;
		if (curs_x + mImgCurs.getWidth() > width())
		{
			curs_x = CTXT_MARGINX;
			curs_y += pstr.height + CTXT_LINE_SPACE;
		}
		if (curs_y + pstr.height > height())
		{
			int overflow = curs_y + pstr.height - height();
			if (overflow > mState.drawOffset)
			{
				mState.drawOffset = overflow;
			}
		}
		if (mState.tagTouchAutoMode)
		{
			mState.cursAlpha = 255;
		}
		else
		{
			if (mState.cursAlphaFlag)
			{
				mState.cursAlpha += CTXT_CURS_BLINK;
				if (mState.cursAlpha > 255)
				{
					mState.cursAlpha = 255;
					mState.cursAlphaFlag = false;
				}
			} else
			{
				mState.cursAlpha -= CTXT_CURS_BLINK;
				if (mState.cursAlpha <= 0)
				{
					mState.cursAlpha = 0;
					mState.cursAlphaFlag = true;
				}
			}
		}
		pa.setAlpha(mState.cursAlpha);
		// Centers the cursor in the line height without the line space and converts it to screen y
		// by subtracting the scroll.
		cv.drawBitmap(mImgCurs, curs_x, curs_y
				+ (pstr.height - mImgCurs.getHeight() - CTXT_LINE_SPACE)
				/ 2 - mState.drawOffsetSmoothScroll, pa);
		pa.setAlpha(255);

	}

	/**
	 * True when no visible, non-empty run still has a finite animation. The endlessly repeating or
	 * run-controlling bits (each, delay, fast, repeat, shake, shine, fade in-out) are excluded,
	 * since they would never finish.
	 */
	boolean doneTextAnimation()
	{
		boolean lpmvEnd = true;//表示範囲の文字が全て動いていないと成立
		int y2 = mState.drawOffsetSmoothScroll;
		int y1 = y2 + height();
		AStr pstr;
		for (int i = 0; i < mArry.size(); i++)
		{
			pstr = mArry.get(i);
			if ((pstr.width == 0) || (pstr.y + pstr.height <= y2))
			{
				continue;
			}
			if (pstr.y > y1)
			{
				continue;
			} else if (U.B1ANY(pstr.attr, ~(A_EACH | A_DELAY | A_FAST | A_REPUD | A_REPLR
					| A_SHAKE | A_SHINE | A_FDINOUT)))
			{
				lpmvEnd = false;
			}
		}
		return lpmvEnd;
	}
	
	/**
	 * Draws the runs overlapping y1 to y1 + h and advances their animations. It stops at the first
	 * run below the window, which relies on y order.
	 */
	void draw(UArrayList<AStr> array, int y1, int h)
	{
		int y2 = y1 + h;
		AStr pstrb = null;
		// 256 lies outside 0 to 255, so the first drawn run always sets the text color.
		int oa = 256, or = 256, og = 256, ob = 256;
		int theTextSize = fontSize();
		for (int i = 0; i < array.size(); i++)
		{
			AStr ws = array.get(i);
			if (ws.y + ws.height <= y1)
			{
				pstrb = ws;
				continue;
			}
			if (ws.y > y2)
			{
				return;
			}
			if (ws.width == 0)
			{
				pstrb = ws;
				continue;
			}
			int mx = ws.x, my = ws.y, fsz = ws.size, r = ws.r, g = ws.g, b = ws.b, a = ws.a, cattr = ws.attr
					& ~(A_EACH | A_FAST);
			if (((cattr & A_SHAKEFRAME) != 0)
					&& ((mState.attr & A_SHAKEFRAME) != 0))
			{
				mX = mState.tagShakeFrameX + U.rnd(-3, 3);
				mY = mState.tagShakeFrameY + U.rnd(-3, 3);
			}
			// The run before this one decides whether a delayed run may count down.
			int pattr = ((pstrb == null) ? 0 : pstrb.attr);
			// A delayed MVTO waits for its delay; afterwards it turns into MVFROM.
			if ((cattr & A_MVTO) != 0)
			{
				if ((cattr & A_DELAY) != 0)
				{
					cattr &= ~(A_DELAY);
					if (((ws.wattr & A_DELAY) == 0) && ((pattr & A_DELAY) != 0))
					{
					}
					else
					{
						if ((--ws.wTagDelayCt) <= 0)
						{
							ws.attr = U.B0RESET(ws.attr, A_DELAY);
						}
					}
				} else
				{
					// The run jumps to the target and gets an offset back to its old place, so it
					// is first drawn where it was and then eases onto the target.
					ws.attr &= ~A_MVTO;
					ws.attr |= A_MVFROM;
					ws.x = ws.wx;
					ws.y = ws.wy;
					ws.wx = mx - ws.wx;
					ws.wy = my - ws.wy;
				}
			}
			if ((cattr & A_DELAY) != 0)
			{
				// The countdown only runs when this run starts the delay chain or the previous run
				// has no delay, so delayed runs are released one after another.
				if (((ws.wattr & A_DELAY) == 0) && ((pattr & A_DELAY) != 0))
				{
				}
				else
				{
					if ((--ws.wTagDelayCt) <= 0)
					{
						ws.attr = U.B0RESET(ws.attr, A_DELAY);
					}
				}
			}
			if ((cattr & (A_MVFROM | A_MVFROMR)) != 0)
			{
				// Offsets shrink by a tenth plus 1 per frame, e.g. 100, 89, 80, 71 and so on; the
				// move bits clear when both reach 0.
				if (ws.wy > 0)
				{
					ws.wy -= ws.wy / 10 + 1;
					if (ws.wy < 0)
					{
						ws.wy = 0;
					}
				} else if (ws.wy < 0)
				{
					ws.wy -= ws.wy / 10 - 1;
					if (ws.wy > 0)
					{
						ws.wy = 0;
					}
				}
				if (ws.wx > 0)
				{
					ws.wx -= ws.wx / 10 + 1;
					if (ws.wx < 0)
					{
						ws.wx = 0;
					}
				} else if (ws.wx < 0)
				{
					ws.wx -= ws.wx / 10 - 1;
					if (ws.wx > 0)
					{
						ws.wx = 0;
					}
				}
				if ((ws.wx == 0) && (ws.wy == 0))
				{
					ws.attr &= ~(A_MVFROM | A_MVFROMR);
				}
				mx += ws.wx;
				my += ws.wy;
			}
			// The run's phase counts only under A_EACH, so separate characters move out of step.
			if ((cattr & A_REPUD) != 0)
			{
				my += U.valGoBack(
						mV.counter +  ((ws.attr & A_EACH) != 0 ? ws.wTagRepUDCt : 0), -5, 5);
			}
			if ((cattr & A_REPLR) != 0)
			{
				mx += U.valGoBack(mV.counter + ((ws.attr & A_EACH) != 0 ? ws.wTagRepUDCt : 0) + 5, -5, 5);
			}
			if ((cattr & (A_ZOOMFROM | A_ZOOMFROMRND)) != 0)
			{
				// The drawn size moves 3 per frame toward the run size, e.g. 4 to 22 in six
				// frames, then the zoom bits clear.
				if (fsz > ws.wsize)
				{
					ws.wsize += 3;
					if (ws.wsize >= fsz)
					{
						ws.wsize = fsz;
						ws.attr &= ~(A_ZOOMFROM | A_ZOOMFROMRND);
					}
				} else if (fsz < ws.wsize)
				{
					ws.wsize -= 3;
					if (ws.wsize <= fsz)
					{
						ws.wsize = fsz;
						ws.attr &= ~(A_ZOOMFROM | A_ZOOMFROMRND);
					}
				}
				fsz = ws.wsize;
			}
			if ((cattr & A_SHAKE) != 0)
			{
				mx += U.rnd(-1, 1);
				my += U.rnd(-1, 1);
			}
			if ((cattr & A_SHINE) != 0)
			{
				switch (U.rnd(3))
				{
					case 0:
					{
						r = 64;
						g = b = 255;
						break;
					}
					case 1:
					{
						r = b = 255;
						g = 192;
						break;
					}
					case 2:
					{
						r = g = 255;
						b = 192;
						break;
					}
					case 3:
					{
						r = g = b = 255;
						break;
					}
				}
			}
			// Alpha rises by wTagFd per frame and the bit clears at 255.
			if ((cattr & A_FDIN) != 0)
			{
				ws.wa += ws.wTagFd;
				if (ws.wa >= 255)
				{
					ws.wa = 255;
					ws.attr &= ~(A_FDIN);
				}
				a = ws.wa;
			}
			if ((cattr & A_FDOUT) != 0)
			{
				ws.wa -= ws.wTagFd;
				if (ws.wa <= 0)
				{
					ws.wa = 0;
					ws.attr &= ~(A_FDOUT);
					ws.a = 0;
				}
				a = ws.wa;
			}
			// Alpha pulses between 0 and 255 without end, the direction kept in wattr.
			if ((cattr & A_FDINOUT) != 0)
			{
				if ((ws.wattr & A_FDINOUT) != 0)
				{
					ws.wa += ws.wTagFd;
					if (ws.wa >= 255)
					{
						ws.wa = 255;
						ws.wattr &= ~(A_FDINOUT);
					}
				} else
				{
					ws.wa -= ws.wTagFd;
					if (ws.wa <= 0)
					{
						ws.wa = 0;
						ws.wattr |= (A_FDINOUT);
					}
				}
				a = ws.wa;
			}
			// Size and color are only set when they differ from the previous run.
			if (theTextSize != fsz)
			{
				setFontSize(fsz);
				theTextSize = fsz;
			}
			if ((oa != a) || (or != r) || (og != g) || (ob != b))
			{
				setTextColor(r, g, b, a);
				or = r;
				og = g;
				ob = b;
				oa = a;
			}
			// Subtracting y1 turns content y into screen y.
			textShadow2(ws.s, mx, my - y1);
			pstrb = ws;
		}
	}
	//////////////////////////////////////////////////////////////////
}
