/*
 * Base for app screens. The constructor registers the new unit as CApp's current unit and class,
 * and the unit keeps a list of its CViews. dealloc tears those views down and stops all BGM.
 * Static helpers forward logging to CApp, and the event hooks are empty or return false until a
 * subclass overrides them.
 */
package com.torbevia.lifecave;

import android.view.View;
import android.widget.Button;

public class CUnit {
    static final boolean YES = true;
    static final boolean NO = false;
    
    static final int DEBUG =0;
    static final int EV_CBUTTON =1;
    
    CApp app;
    Class<?> mParent;
    UArrayList<CView> mArryCViews;
    public CUnit() {
        // CApp.sApp must exist before any unit is built.
        app = CApp.sApp;
        mArryCViews = new UArrayList<CView>();
        mParent = null;
        app.mUnit = this;
        app.mUnitClass = this.getClass();
    }

    static Button button(CButton btn) {
        return btn.button();
    }
    static CButton cbutton(Object obj) {
        // Unchecked cast; any object that is not a CButton throws ClassCastException.
        return (CButton) obj;
    }

    static void dp(String str) {
        CApp.dp(str);
    }
    static void dp(String format, String[] args) {
        CApp.dp(format, args);
    }
    static void dpool(String str) {
        CApp.dpool(str);
    }
    static void err(String str) {
        CApp.err(str);
    }
    static void ev(String str) {
        CApp.ev(str);
    }
    static void info(String str) {
        CApp.info(str);
    }
    static void log(String str) {
        CApp.log(str);
    }
    static View view(int view_id) {
        return CApp.sApp.findViewById(view_id);
    }
    static void warn(String str) {
        CApp.warn(str);
    }

    public void addCViewList(CView v) {
        mArryCViews.add(v);
    }
    public void dealloc() {
        // すべてのCViewをキャンセルするぜ
        for (int i = mArryCViews.size() - 1; i >= 0; i--)
            mArryCViews.get(i).dealloc();
        // Views are deallocated last-added first, and the list is emptied only after every dealloc
        // has run.
        mArryCViews.clear();
        
        CSoundBGM.stopAllBGM(app);
    }
    public void event(int ev, Object val) {
    }
    public boolean eventBack() {
        return false;
    }
    public boolean eventKey(int action, int keyCode) {
        return false;
    }
    public void eventResume() {
    }
    public void eventSuspend() {
    }    
    
    public void init() {
    }
    
    public void removeCViewList(CView v) {
        mArryCViews.remove(v);
    }
}
