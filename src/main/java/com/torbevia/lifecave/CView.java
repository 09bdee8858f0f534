/*
 * Runs a SurfaceView that owns an ordered list of CViewParts, redraws them from its own thread at
 * a fixed frame rate, and routes touches to them. addParts keeps the list sorted by level.
 * drawContent walks the list from lowest to highest level, so higher levels are painted on top.
 * Touch-down walks the list in reverse, so the topmost part under the finger gets the first
 * chance; the part that claims it then receives the move and up events. The thread starts in
 * surfaceCreated and is joined in surfaceDestroyed or dealloc. Parts leave the list when their own
 * dealloc calls listOutParts.
 */
package com.torbevia.lifecave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// 目的：画面を構成する１つのviewにつき１つ

public class CView extends SurfaceView
        implements SurfaceHolder.Callback, Runnable{

    static final int DEBUG         = 0;
    static final int DFLT_BACKCOLOR = Color.BLACK;
    static void dp(String s)                                { CApp.dp(s); }
    static void dp(String s, String[]arg)                   { CApp.dp(s, arg); }
    static void dpool(String s)                             { CApp.dpool(s); }
    static void err(String s)                               { CApp.err(s); }
    static void ev(String s)                                { CApp.ev(s); }
    static void info(String s)                              { CApp.info(s); }
    static void log(String s)                               { CApp.log(s); }
    static void warn(String s)                              { CApp.warn(s); }

    CApp app = CApp.sApp;

    /// 描画スレッド
    Thread mThread;

    /**
     * Drawing-loop flag, written by the UI thread and read by the drawing thread, hence volatile.
     * Clearing it lets run() exit after the current frame.
     */
    volatile boolean mLoop;

    /**
     * Kept sorted by ascending mLevel; list order is both paint order and reverse hit-test order.
     */
    UArrayList<CViewParts> mArryParts = new UArrayList<CViewParts>();

    int mBackColor;

    public int width()                              { return getMeasuredWidth(); }
    public int height()                             { return getMeasuredHeight(); }

    /// レイアウト変更で、変化量を適用
    public void eventSizeFixed() {
        CApp.ev(getClass().getSimpleName()+"#eventSizeFixed");
        /// パーツのサイズ変更
        for (int k=0,kk=mArryParts.size(); k<kk; ++k) {
            CViewParts parts = mArryParts.get(k);
            // Flagged parts hold their width and height as offsets from the view size. For
            // example, mW = -20 on a 720-wide view becomes 700. The flag is then cleared so a
            // later call does not add the view size a second time.
            if (parts.doSizeDecision)
                parts.setSize(parts.mX, parts.mY,
                        parts.mW+width(), parts.mH+height());
            parts.doSizeDecision = false;
        }
    }

    /// key event
    public boolean eventKey(int keyCode, KeyEvent event) {
        return false;
    }

    /// TOUCH EVENT
    int mTouchDownX, mTouchDownY;
    /**
     * Part that claimed the current ACTION_DOWN, or null. Only this part receives the following
     * MOVE and UP events.
     */
    CViewParts mTouchDownParts;
    long mTouchUpNow, mTouchUpLast;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Saved for every down, even one no part claims, because ACTION_UP measures its
                // movement from here.
                mTouchDownX = x; mTouchDownY = y;
                /// 逆順に見ていく = 後からaddされたものの方が優先
                for (int k=mArryParts.size()-1; k>=0; --k) {
                    CViewParts parts = mArryParts.get(k);
                    if (U.inRect(x, y, parts.mClipRect)) {
                        /// 領域に入っている場合だけ、処理に持っていく
                        /// trueなら受領
                        if (parts.eventTouchDown(x-parts.mClipRect.left, y-parts.mClipRect.top)) {
                            mTouchDownParts = parts;
                            return true;
                        }
                    }
                }
                mTouchDownParts = null;
                break;

            case MotionEvent.ACTION_UP:
                /// 有効判定
                boolean valid = false;
                mTouchUpLast = mTouchUpNow;
                mTouchUpNow = System.currentTimeMillis();
                // Valid only when this up comes within 600 ms of the previous up and the finger
                // moved at most 10 px from its down point. With ups at 1000 and 1400 ms, the gap
                // is 400, so the tap can count. mTouchUpNow is then reset to 0, so a third up at
                // 1700 gives a gap of 1700 and does not count.
                if (mTouchUpNow - mTouchUpLast <= 600) {
                    /// ダブルタップ判定
                    if (Math.abs(y - mTouchDownY) <= 10
                            && Math.abs(x - mTouchDownX) <= 10) {
                        /// 動いてない
                        valid = true;
                    }
                    mTouchUpNow = 0;
                }
                if (mTouchDownParts != null) {
                    mTouchDownParts.eventTouchUp(
                            x-mTouchDownParts.mClipRect.left,
                            y-mTouchDownParts.mClipRect.top,
                            valid);
                    mTouchDownParts = null;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mTouchDownParts != null) {
                    mTouchDownParts.eventTouchMove(
                            x - mTouchDownParts.mClipRect.left,
                            y - mTouchDownParts.mClipRect.top);
                }
                break;
        }
        // Every touch is reported as handled, even when no part took it, so the view keeps
        // receiving the rest of the gesture.
        return true;
    }

    /// 新パーツの登録（level指定無変形）
    void addParts(CViewParts newParts) {
        addParts(newParts, CViewParts.LV_NORMAL);
    }

    /// 新パーツの登録（level指定）
    synchronized void addParts(CViewParts newParts, int level) {
        newParts.mLevel = level;
        // Inserts before the first part whose level is greater than this one, so parts of equal
        // level keep the order they were added. With levels [100,200,200,300], adding at 200 puts
        // the new part at index 3.
        int newLevel = level + 1;
        for (int k=0,kk=mArryParts.size(); k<kk; ++k) {
            if (mArryParts.get(k).mLevel >= newLevel) {
                mArryParts.add(k, newParts);
                return;
            }
        }
        mArryParts.add(newParts);
    }


    public CView(int FPS, Context context){
        super(context);
        initCView(FPS);
    }

    public CView(int FPS, Context context, AttributeSet attrs) {
        super(context, attrs);
        initCView(FPS);
    }

    /**
     * These initializers run before the constructor body, and initCView then overwrites both
     * values. FPS 20 gives a 50 ms frame interval.
     */
    int FPS = 20, INTERVAL = 1000 / FPS;
    private void initCView(int fps) {
        mBackColor = DFLT_BACKCOLOR;
        FPS = fps;
        // An fps of 0 throws ArithmeticException here.
        INTERVAL = 1000 / FPS;

        getHolder().addCallback(this);
        setFocusable(true);
        requestFocus();
        app.mUnit.addCViewList(this);
    }

    public void dealloc() {
        endThread();
        CViewParts adon;
        for (int k=mArryParts.size()-1; k>=0; --k){
            adon = mArryParts.get(k);
            // When the part is the one held in CApp.sDbgVP, it is only taken off the list, and its
            // dealloc is not called.
            if (CApp.sDbgVP == adon) {
                listOutParts(adon);
            }else{
                adon.dealloc();
            }
        }
        app.mUnit.removeCViewList(this);
    }

    @Override
    protected void onDraw(Canvas canvas){
        /// ignore
    }

    Canvas cv;
    /**
     * Synchronized on the view, like addParts, findParts(String) and delParts(CViewParts), so the
     * list is not changed by those methods while a frame is drawn. A null canvas (surface not
     * ready) skips the frame.
     */
    private synchronized void drawContent() {
        cv = getHolder().lockCanvas();
        if (cv == null) {
            return;
        }

        cv.drawColor(mBackColor);
        CViewParts adon;
        // The size is read on each pass: a part may remove parts (its own lifetime, <cclr>) here.
        for (int k=0; k<mArryParts.size(); ++k) {
            adon = mArryParts.get(k);
            /// draw on draw()
            adon.main();
            cv.save();
            cv.clipRect(adon.mClipRect);
            // After the translate, a part draws in its own coordinates with (0,0) at (mX,mY).
            cv.translate(adon.mX, adon.mY);

            // The part's canvas is set only for the duration of its draw().
            adon.cv = cv;
            if (adon.mVisible)
                adon.draw();
            cv.restore();
            adon.cv = null;
        }
        /// 1F
        getHolder().unlockCanvasAndPost(cv);
        cv = null;
        ++ counter;
    }
    /**
     * Works only while a frame is being drawn; outside drawContent cv is null.
     */
    public void clr(int c) { cv.drawColor(c); }

    //- - - - - - - - - - - - - - - - - - - - -
    // パーツアクセス
    //- - - - - - - - - - - - - - - - - - - - -

    // パーツのインデックス検索：見つからなければ-1
    int findParts(CViewParts target) {
        // Keeps scanning after a hit, so this returns the last matching index, or -1 when the part
        // is absent.
        int rc = -1;
        for (int k=0,kk=mArryParts.size(); k<kk; ++k) {
            if (mArryParts.get(k) == target)
                rc = k;
        }
        return rc;
    }

    // パーツ（のインスタンス）検索：１つ
    int mFindPartsIdx;
    String mFindPartsName;
    /**
     * Returns the last part with this name, or null. Parts with a null mName are skipped.
     */
    synchronized CViewParts findParts(String name)   {
        CViewParts rc = null;
        for (int k=0,kk=mArryParts.size(); k<kk; ++k) {
            CViewParts parts = mArryParts.get(k);
            if (parts.mName != null) {
                if (parts.mName.equals(name))
                    rc = parts;
            }
        }
        return rc;
    }

    void findPartsStart(String name) {
        mFindPartsIdx = 0;
        mFindPartsName = name;
    }

    // 名前からパーツを順に検索
    CViewParts nextParts() {
        CViewParts rc = null;
        CViewParts parts;
        for (;mFindPartsIdx < mArryParts.size(); ++mFindPartsIdx) {
            parts = mArryParts.get(mFindPartsIdx);
            if (parts.mName != null) {
                if (parts.mName.equals(mFindPartsName)) {
                    rc = parts;
                    ++ mFindPartsIdx;
                    break;
                }
            }
        }
        return rc;
    }

    //- - - - - - - - - - - - - - - - - - - - -
    // パーツの削除
    //      削除時に必ずlistOutPartsがコールされる＝テーブルから削除される(mV==null)
    //- - - - - - - - - - - - - - - - - - - - -
    synchronized void delParts(CViewParts parts) {
        parts.dealloc();
    }
    void delParts(String name) {
        CViewParts parts;
        /// リストから削除する時は、インデックス順回ると問題が生じる。
        /// 全員分なので削除されなくなってしまう
        while (true) {
            parts = findParts(name);
            if (parts == null) break;
            delParts(parts);
        }
    }

    /// 削除時のアフターコール
    void listOutParts(CViewParts parts) {

        mArryParts.remove(parts);
        // Clearing mV makes a second dealloc on the same part do nothing.
        parts.mV = null;
    }

    //- - - - - - - - - - - - - - - - - - - - -
    // スレッド処理
    //- - - - - - - - - - - - - - - - - - - - -
    int counter;
    long mFrameTime;
    @Override
    public void run(){
        while (mLoop){
            long preTime = System.currentTimeMillis();
            if (!app.mSuspendFlg) drawContent();
            mFrameTime = System.currentTimeMillis()-preTime;
            // The sleep covers the rest of the interval. A 70 ms frame with a 50 ms interval gets
            // no sleep. While app.mSuspendFlg is set, nothing is drawn and the full interval is
            // slept.
            long waitTime = INTERVAL-mFrameTime;
            if( waitTime > 0 ){
                try{ Thread.sleep(waitTime);}
                catch(InterruptedException ex){}
            }
        }
    }
    void startThread()  {
        err("Cview: 开始循环线程");
        // mLoop is set before the thread starts, so run() does not exit at once. If a thread
        // already exists, no second one is created.
        mLoop=true;
        if(mThread==null){
            mThread = new Thread( this );
            if (mThread!=null) {
                mThread.start();
            } else {
                CApp.err("new Thread failed!");
            }
        }
    }

    void endThread() {
        // The flag is cleared before join, so the loop can end. Once join returns, the thread
        // draws no more frames.
        mLoop = false;
        if(mThread!=null){
            try{mThread.join();}
            catch(InterruptedException ex){}
            mThread=null;
        }
    }

    //
    // - - - - - - - - - - - CALLBACK - - - - - - - - - - - - - - - - - - -
    //

    @Override
    public void surfaceChanged(SurfaceHolder hld, int fmt, int width, int height) {
        CApp.ev(getClass().getSimpleName()+"#surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder hld) {
        CApp.ev(getClass().getSimpleName()+"#surfaceCreated");
        /// １回先に描法
        drawContent();
        startThread();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder hld) {
        CApp.ev(getClass().getSimpleName()+"#surfaceDestroyed");
        endThread();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event ) {
        boolean rc;
        // Keys go to eventKey first; the default returns false, so they reach the SurfaceView
        // unless an override consumes them.
        if (eventKey(keyCode, event)) rc = true;
        else rc = super.onKeyDown(keyCode, event);
        return rc;
    }

}
