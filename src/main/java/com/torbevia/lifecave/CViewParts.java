/*
 * Defines a rectangular drawing element that a CView lists, draws and feeds touches to. Each
 * element holds its position, size, clip rect, level, visibility, a spare int, and a Paint shared
 * by its drawing helpers. The view calls main() every frame, then draw() with cv set and the
 * canvas already clipped and translated to the part. Subclasses override the touch hooks and
 * main/draw, and dealloc takes the part off its view's list.
 */
package com.torbevia.lifecave;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * CView canvas parts
 **/

public class CViewParts {

	static final int DEBUG		= 0;
	static void dp(String s)									{ CApp.dp(s); }
	static void dp(String s, String[]arg)						{ CApp.dp(s, arg); }
	static void dpool(String s)									        { CApp.dpool(s); }
	static void err(String s)									        { CApp.err(s); }
	static void ev(String s)									        { CApp.ev(s); }
	static void info(String s)									        { CApp.info(s); }
	static void log(String s)									        { CApp.log(s); }
	static void warn(String s)									        { CApp.warn(s); }

	static final boolean DFLT_ANTIALIAS = true;

    static final boolean YES	= true;
	static final boolean NO	= false;

	CApp app = CApp.sApp;
    /**
     * Owning view; null for parts built with the no-argument constructor, or after listOutParts.
     */
    CView mV;

    /// データ或いイベントの受取先の目印になる文字列＝”なまえ”
    String mName = "";
	public String name()							{ return mName; }

	/// ビューのサイズ確定時に、ビューのサイズを加算し直すか
	boolean doSizeDecision = false;

    /// 内部保有位置
	int mX, mY, mH, mW;

    /// 描画領域（クリップ範囲）。insetSizeで縮める
    Rect mClipRect = new Rect();

    /// 描画レベル
	static final int LV_NORMAL = 200;				/// 通常
	static final int LV_BACK = 100;					/// 背景
	static final int LV_FRONT = 300;				/// 手前＝よりクリックしやすい
	/**
	 * Compared by CView.addParts; a higher level is drawn later and hit-tested first.
	 */
	int mLevel = LV_NORMAL;							/** 描画階層：大きいほど手前に */

	/// 表示／非表示
	boolean mVisible = YES;
	public void setVisible(boolean f)						{ mVisible = f; }
	public boolean visible()										{ return mVisible; }

	/// 拡大率／パラメータ対応／などにつかった、掴み銭
	int mValue;
	public void setValue(int m)							                        { mValue = m; }
	public int value()										                { return mValue; }

	/**
	 * Non-null only while CView.drawContent is calling this part's draw(); the helpers below draw
	 * onto it.
	 */
	Canvas cv;
	Paint pa;
    private void initCViewParts(CView v) {
        mV = v;
        pa = new Paint();
        pa.setAntiAlias(DFLT_ANTIALIAS);
    }
    public CViewParts() { initCViewParts(null); }
    /**
     * Sizes the part to the whole view and flags it so eventSizeFixed can re-add the view size
     * later.
     */
    public CViewParts(CView v) { initCViewParts(v); setSize(v); doSizeDecision = true;}
    public CViewParts(CView v, int x, int y, int w, int h) { initCViewParts(v); setSize(x, y, w, h); }

    /// size変更
    public void setSize(int x, int y, int w, int h) {
        mX = x; mY = y; mW = w; mH = h;
        /// 変更あり（アニメなど）のために設定
        mClipRect.left = x; mClipRect.top = y;
        // setSize(10, 20, 100, 50) gives a clip rect of 10,20,109,69.
        mClipRect.right = x + w - 1; mClipRect.bottom = y + h - 1;
    }

    /// 大まかなサイズを、とりあえず設定
    public void setSize(CView v) { setSize(0, 0, v.width(), v.height()); }
	public void setPenWidth(int n)						                    { pa.setStrokeWidth(n); }
	public void setAntiAlias(boolean f)					                    { pa.setAntiAlias(f); }

	public void setColor(int color)					                        { pa.setColor(color); }
    public int height()							                            { return mH; }
    public int width()							                            { return mW; }
    public CView view()						                                { return mV; }

	/** 外辺から同じ幅だけ縮める */
	public void insetSize(int wd, int ht) {
		mX += wd;
		mY += ht;
		// Shrinks from both sides: inset(2,3) on 0,0,100,50 gives 2,3,96,44.
		mW -= wd*2;
		mH -= ht*2;
		U.inset(mClipRect, wd, ht);
	}

	/**
	 * Writes the shared static sRect with inclusive right/bottom; each helper refills it before
	 * drawing.
	 */
	private void set_sRect(int x, int y, int w, int h) {
		sRect.left = x; sRect.top = y;
		sRect.right = x+w-1; sRect.bottom = y+h-1;
	}
	static Rect sRect = new Rect();

	// 点線
	static final float[] HASEN = {1f, 1f};
	public void dotRect(int x, int y, int w, int h, int color)	{
		dotRect(x, y, w, h, color, HASEN);
	}
	public void dotRect(int x, int y, int w, int h, int color, float[] dash)	{
		set_sRect(x, y, w, h);
		pa.setColor(color);
		pa.setStyle(Paint.Style.STROKE);
		pa.setStrokeWidth(1);
		pa.setPathEffect(new DashPathEffect(dash, 0));
		cv.drawRect(sRect, pa);
		// The dash effect is removed so later strokes with this Paint are solid again.
		pa.setPathEffect(null);
	}

	public void fill(int x, int y, int w, int h, int color)	{
		set_sRect(x, y, w, h);
		pa.setColor(color);
		// Style and colour stay set on the Paint, so later helpers inherit them unless they reset
		// them.
		pa.setStyle(Paint.Style.FILL);
        cv.drawRect(sRect, pa);
	}

    public void rect(int x, int y, int w, int h, int color)	{
        set_sRect(x, y, w, h);
        pa.setColor(color);
        pa.setStyle(Paint.Style.STROKE);
        pa.setStrokeWidth(1);
        cv.drawRect(sRect, pa);
	}

	/** マーク：'+', 'x', それ以外は菱形 */
	public void mark(int x, int y, int sz, int color, char shape) {
		pa.setColor(color);
        // Half of sz is the arm length: sz 9 gives w 4, so each line spans 8 px.
        int w = sz / 2;
		switch(shape) {
		case '+':
            cv.drawLine(x-w, y, x+w, y, pa);
            cv.drawLine(x, y-w, x, y+w, pa);
			break;

		case 'x':
            cv.drawLine(x-w, y-w, x+w, y+w, pa);
            cv.drawLine(x+w, y-w, x-w, y+w, pa);
			break;

		default:
            cv.drawLine(x, y-w, x-w, y, pa);
            cv.drawLine(x-w, y, x, y+w, pa);
            cv.drawLine(x, y+w, x+w, y, pa);
            cv.drawLine(x+w, y, x, y-w, pa);
			break;
		}
	}

	/// 進捗バー（pc: 0〜100）
	public void progress(int x, int y, int w, int h, int pc)	{
		pa.setStrokeWidth(1);
		pa.setStyle(Paint.Style.FILL);
		// Translucent dark backdrop extending one pixel beyond the bar on each side.
		set_sRect(x-1, y-1, w+3, h+3);
		pa.setColor(0x90000000);
		cv.drawRect(sRect, pa);
		pa.setStyle(Paint.Style.STROKE);
		pa.setColor(0xffffffff);
		// Two white outlines, one inset vertically and one horizontally, together leave the four
		// corner pixels unpainted.
		set_sRect(x, y+1, w, h-2);
		cv.drawRect(sRect, pa);
		set_sRect(x+1, y, w-2, h);
		cv.drawRect(sRect, pa);

		int lft = x+2;
		int top = y+2;
		int wd = w-4;
		int ht = h-3;
		// The fill width scales with pc: with w = 104, wd is 100, and pc 50 fills 50 px.
		int pg = wd*pc/100;

        pa.setStyle(Paint.Style.FILL);
        set_sRect(lft, top, pg, ht);
		pa.setColor(0xffff2000);
		cv.drawRect(sRect, pa);

        /// 目盛り
        pa.setColor(0x80000000);
        top -= 1;		// 目盛りを少し伸ばす
        ht += 1;
        for (int k=1; k<10; ++k) {
            // Nine tick lines, one at each tenth of the inner width.
            int mk = lft + k*wd/10;
            cv.drawLine(mk, top, mk, top+ht, pa);
        }
	}

	public void text(String s, int x, int y, int color, int sz) {
		float sz0 = pa.getTextSize();
		// The size is set for this call only and restored afterwards.
		pa.setTextSize(U.SP2(sz));
		pa.setColor(color);
		pa.setStyle(Paint.Style.FILL);

        Paint.FontMetrics fm = pa.getFontMetrics();
        // The ascent is negative, so subtracting it moves the baseline down and y becomes the top
        // of the text.
        cv.drawText(s, x, y-fm.ascent, pa);
		pa.setTextSize(sz0);
	}

	void image(Bitmap b)	{
        // Drawn at the part's origin because the canvas is already translated to mX,mY.
        if (b != null)
            cv.drawBitmap(b, 0, 0, pa);
	}
	void image(Bitmap b, int x, int y)	{
		if (b != null)
			cv.drawBitmap(b, x, y, pa);
	}

	public void setName(String n) 							{ mName = n; }

	public void dealloc()	{
		// Removal from the view happens only through this call; delParts(String) repeats until no
		// named part remains.
		if(mV != null) mV.listOutParts(this);
	}

    //- - - - - - - - - - - - - - - - - - - - - - - - - - -
    // イベント処理
    //	#戻り値：各自で好きに決めてエー。
    //- - - - - - - - - - - - - - - - - - - - - - - - - - -
	/// タッチされた：trueなら受領
	protected boolean eventTouchDown(int x, int y) { return false; }

    /// タッチ
	protected void eventTouchMove(int x, int y) { }

    /// タッチを離した。
	protected void eventTouchUp(int x, int y, boolean doubleTap) { }

	//- - - - - - - - - - - - - - - - - - - - -

	/// 毎回描く直前に呼び出す
	protected void main() { }
	/// サブクラスで描画
	protected void draw() { }

}
