/*
 * Static helpers shared across the app: bit tests, frame/millisecond conversion, scaling by the
 * percent factor CApp.DRAWAREA.mag, SharedPreferences storage of arrays and maps, image and text
 * loading, random numbers, cyclic animation values, and window and orientation calls on CApp.sApp.
 * Stored collections use one shared layout: a count under the base key and each element under
 * "base[i]". Each put method has a matching get method that reads that layout back. Placeholder
 * bitmaps and image blending are drawn through UOffscreen. The scratch rectangles and the random
 * state are static, so every caller shares them, and any method that touches CApp.sApp needs it
 * set first.
 */
package com.torbevia.lifecave;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public class U {
	static final boolean SIMULATOR = true;
	static final int DEBUG = 0;
	
	/**
	 * Scratch rectangles reused by UOffscreen.setImageCrop and setImageFit, which overwrite sRect
	 * and sRect0 on each call, so their contents only hold until the next such call.
	 */
	static Rect sRect	= new Rect();
	static Rect sRect0	= new Rect();
	static Rect sRect1	= new Rect();
	
		// to show replacement-image of shortage resource
	static final int NOIMG_FSIZE	= 13;
	/**
	 * Background colour of placeholder bitmaps, an ARGB value with partial alpha so the area
	 * behind still shows.
	 */
	static final int NOIMG_BCKCOL	= 0x500000ff;
	static final int NOIMG_W		= 80;
	static final int NOIMG_H		= 30;

	static Random sRnd = new Random();
	/**
	 * Raw, unmasked int from the most recent rnd call, handed back by rndl.
	 */
	static int sRndLastVal;
	
	static final boolean B0(int val, int mask)				{ return (val & mask) == 0; }
	
	static final boolean B0ALL(int val, int b0all)			{ return (val & b0all) == 0; }
	static final boolean B0ANY(int val, int b0all)			{ return (val & b0all) != b0all; }
	static final int B0RESET(int val, int b0reset)			{ return val &= ~b0reset; }		// === bi &= ~(bi_set)
	static final boolean B1(int val, int bits)				{ return (val & bits) != 0; }
	
	static final boolean B1ALL(int val, int b1all)			{ return (val & b1all) == b1all; }
	static final boolean B1ANY(int val, int b1any)			{ return (val & b1any) != 0; }
	static final int B1SET(int val, int b1set)				{ return val |= b1set; }		// === bi |= bi_set

	/**
	 * Frame count for a duration, e.g. 500 ms at 30 fps gives 30*500/1000 = 15.0.
	 */
	static final float FLOATms2FPS(int ms, float fps)		{ return fps * ms / 1000.0f; }	// [ms] -> [fps]

	/**
	 * Integer division truncates, so 30 fps gives 33 ms; fps 0 throws ArithmeticException.
	 */
	static final int FPS2ms(int fps)			{ return (1000/fps); }
	/**
	 * Clamps to at least one frame, e.g. 20 ms at 30 fps gives 600/1000 = 0, returned as 1.
	 */
	static final int INTms2FPS(int fps, int ms)		// extended from -> INTms2FPS0()
	{
		int val_ = INTms2FPS0(fps, ms);
		return ((val_ <= 0) ? 1 : val_);
	}
	/**
	 * May return 0 for short durations, and fps*ms is computed in int before the division.
	 */
	static final int INTms2FPS0(int fps, int ms)	{ return fps * ms / 1000; }

	/**
	 * Converts sp to pixels with the system display metrics; the int overload truncates the
	 * result.
	 */
	static final float SP2(float sp)	{ return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics()); }
	static final int SP2(int sp)	{ return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics()); }

	static final boolean empty(String st)		{ return ((st == null) || (st.length() == 0)); }
	static final boolean notEmpty(String st)	{ return ((st != null) && (st.length() != 0)); }
	/**
	 * Throws NumberFormatException for text that is not a decimal int.
	 */
	static final int atoi(String src)			{ return Integer.parseInt(src); }

	/**
	 * BitmapFactory returns null when the bytes cannot be decoded.
	 */
	static final Bitmap binImage(byte[] bs)	{ return BitmapFactory.decodeByteArray(bs, 0, bs.length); }
	static final Bitmap colorImage(int w, int h, int col){
		UOffscreen ofs = new UOffscreen(w, h);
		ofs.cv.drawColor(col);
		return ofs.image();
	}
	
	/**
	 * Offset that centres an inner length in an outer one, e.g. (100, 30) gives 35; it is negative
	 * when the inner length is larger.
	 */
	static final int cx(int w, int w1){ return (w - w1)/2; }
	static final int cy(int h, int h1){ return (h - h1)/2; }
	
	/**
	 * Copies only up to the first null, e.g. {"a", null, "b"} yields {"a"}.
	 */
	static final String[] createCopy(String[] src){
		int j = src.length;
		for(int i = 0; i < j; i++){
			if(src[i] == null){
				j = i;
				break;
			}
		}
		
		String[] ret = new String[j];
		for(int i = 0; i < j; i++){
			ret[i] = new String(src[i]);
		}
		
		return ret;
	}
	
	/**
	 * Fit-inside scaling: uses the width ratio when the source is relatively wider than the
	 * target, otherwise the height ratio, then centres. E.g. target 200x100 and source 100x100:
	 * ratio_s 1 > ratio_p 0.5, so ratio = 100/100 = 1, giving w1 = h1 = 100, x1 = 50 and y1 = 0.
	 */
	static final ResultCrop crop(float pw, float ph, float sw, float sh){
		float ratio_p = ph/pw;
		float ratio_s = sh/sw;
		float ratio = (ratio_s <= ratio_p)? pw/sw: ph/sh;
		float w1 = sw*ratio;
		float h1 = sh*ratio;
		float x1 = (pw - w1)/2.0f;
		float y1 = (ph - h1)/2.0f;
		
		return new ResultCrop(x1, y1, w1, h1, ratio);
	}
	
	static final boolean deleteFile(String path){ return new File(path).delete(); }
	static final boolean fileExist(String path)	{ return (new File(path)).exists(); }
	static final long fileLen(String path)		{ return (new File(path)).length(); }

	/**
	 * Reads the count under keyGen, then each "keyGen[i]"; a missing count gives an empty array
	 * and a missing element gives 0.
	 */
	static final int[] getIntArray(SharedPreferences src, String keyGen){
		int j = src.getInt(keyGen, 0);
		int[] dst = new int[j];
		for(int i = 0; i < j; i++){
			dst[i] = src.getInt(keyGen +"["+i +"]", 0);
		}
		
		return dst;
	}
	
	/**
	 * Each entry is stored as "key:value" and split at the first ':', so keys must not contain
	 * ':'. An entry without ':' makes substring(0, -1) throw, and a non-integer value throws
	 * through atoi. Values are boxed as Integer.
	 */
	static final HashMap getIntHashMap(SharedPreferences src, String keyMap){
		int val;
		HashMap dst = new HashMap();
		
		int max = src.getInt(keyMap, 0);
		for(int i = 0; i < max; i++){
			String str = src.getString(keyMap +"["+i +"]", "");
			int j = str.indexOf(':');
			val = U.atoi( str.substring(j +1, str.length()) );
			dst.put( str.substring(0,j), val );
		}
		
		return dst;
	}
	
	/**
	 * Logs the name at verbose level and opens the preferences file in private mode.
	 */
	static final SharedPreferences getPrefs(String name){
		Log.v("U", "Test:" +name);
		return CApp.sApp.getSharedPreferences( name, Activity.MODE_PRIVATE );
	}
	
	static final String[] getStringArray(SharedPreferences src, String keyGen){
		int j = src.getInt(keyGen, 0);
		String[] dst = new String[j];
		for(int i = 0; i < j; i++){
			dst[i] = src.getString(keyGen +"["+i +"]", "");
		}
		
		return dst;
	}
	
	/**
	 * Same layout as getIntHashMap; only the key side is cut at the first ':', so values may
	 * contain ':'.
	 */
	static final HashMap getStringHashMap(SharedPreferences src, String keyMap){
		String val;
		HashMap dst = new HashMap();
		
		int max = src.getInt(keyMap, 0);
		for(int i = 0; i < max; i++){
			String str = src.getString(keyMap +"["+i +"]", "");
			int j = str.indexOf(':');
			val = str.substring( j +1, str.length() );
			dst.put( str.substring(0,j), val );
		}
		
		return dst;
	}

	/**
	 * Collects values only, in the key-set iteration order, which HashMap does not define.
	 */
	static final Object[] hashMap2Array(HashMap map){
		Object[] ret;
		
		ret = new Object[map.size()];
		Iterator it = map.keySet().iterator();
		int i = 0;
		while(it.hasNext()){
			ret[i] = map.get( it.next() );
			i++;
		}
		
		return ret;
	}
	
	static final void hideStatusBar(){
		CApp.sApp.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN, 
						WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
	}
	/**
	 * Android requires requestWindowFeature before content is added to the window, so this must
	 * run before the layout is set.
	 */
	static final void hideTitleBar(){
		CApp.sApp.requestWindowFeature(Window.FEATURE_NO_TITLE);
		CApp.sApp.requestWindowFeature(Window.FEATURE_PROGRESS);
	}
	
	/**
	 * Returns 0 when no resource matches; loadImage(String) and loadText(String, String) depend on
	 * that value.
	 */
	static final int id(String name, String type){ return CApp.sApp.getResources().getIdentifier(name, type, CApp.sApp.getPackageName()); }
	
	/**
	 * Inclusive on right and bottom, while the (left, top, w, h) overload excludes left+w and
	 * top+h, e.g. left 0 with w 10 rejects x = 10.
	 */
	static final boolean inRect(int x, int y, Rect rct){ return ((x >= rct.left) && (y >= rct.top) && (x <= rct.right) && (y <= rct.bottom)); }
	static final boolean inRect(int x, int y, int left, int top, int w, int h){ return ((x >= left) && (y >= top) && (x < (left +w)) && (y < (top +h))); }
	
	/**
	 * Modifies the given rectangle in place and returns it so calls can be chained.
	 */
	static final Rect inset(Rect rct, int inset){
		rct.left	+= inset;
		rct.top		+= inset;
		rct.right	-= inset;
		rct.bottom	-= inset;
		return rct;
	}
	static final Rect inset(Rect rct, int insetX, int insetY){
		rct.left	+= insetX;
		rct.top		+= insetY;
		rct.right	-= insetX;
		rct.bottom	-= insetY;
		return rct;
	}
	/**
	 * True when acc is a multiple of cycleTime; a cycleTime of 0 throws ArithmeticException.
	 */
	static final boolean isCycle(int acc, int cycleTime){ return ((acc % cycleTime) == 0); }
	
	static final String itoa(int n){ return Integer.toString(n); }
	static final String itoh(int n){ return Integer.toHexString(n); }
	
	static final boolean landscape(){ return (CApp.sApp.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE); }
	static final boolean portrait(){ return (CApp.sApp.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT); }
	static final void setLandscape(){ CApp.sApp.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ); }
	static final void setPortrait(){ CApp.sApp.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ); }

	/**
	 * Throws ActivityNotFoundException when no app handles the VIEW intent.
	 */
	static final void launchWWW(String url){
		final Uri uri = Uri.parse(url);
		CApp.sApp.startActivity( new Intent(Intent.ACTION_VIEW, uri) );
	}
	
	/**
	 * decodeResource throws for an unknown id. In that case a NOIMG_W x NOIMG_H placeholder is
	 * returned, with the id drawn centred in red.
	 */
	static final Bitmap loadImage(int resId){
		Bitmap bmp = null;
		
		try{
			bmp = BitmapFactory.decodeResource( CApp.sApp.getResources(), resId );
		}
		catch(Exception e){
			// replacement image showing the missing resource id
			UOffscreen ofs = new UOffscreen(NOIMG_W, NOIMG_H);
			ofs.cv.drawColor(NOIMG_BCKCOL);
			String st = resId +"";
			ofs.setText(st, ofs.cx(st, NOIMG_FSIZE), ofs.cy(NOIMG_FSIZE), Color.RED, NOIMG_FSIZE);
			bmp = ofs.image();
		}
		
		return bmp;
	}
	
	/**
	 * An id of 0 gives a placeholder showing the name only while SIMULATOR is set; otherwise the
	 * result is null.
	 */
	static final Bitmap loadImage(String name){
		Bitmap bmp = null;
		int resId = id(name, "drawable");
		
		if(resId != 0){
			bmp = BitmapFactory.decodeResource( CApp.sApp.getResources(), resId );
		}
		else if(SIMULATOR){
			UOffscreen ofs = new UOffscreen(NOIMG_W, NOIMG_H);
			ofs.cv.drawColor(NOIMG_BCKCOL);
			ofs.setText(name, ofs.cx(name, NOIMG_FSIZE), ofs.cy(NOIMG_FSIZE), Color.RED, NOIMG_FSIZE);
			bmp = ofs.image();
		}
		
		return bmp;
	}
	
	/**
	 * Reads the raw resource line by line and appends "\n" after every line, including the last
	 * one, so line endings are normalised. On IOException it reports through CApp.err and returns
	 * a fixed error string rather than null.
	 */
	static final String loadText(int resId, String charset){
		StringBuffer sb = new StringBuffer();
		try{
			final BufferedReader br = new BufferedReader(new InputStreamReader(CApp.sApp.getResources().openRawResource(resId), charset));
			while(true){
				String str = br.readLine();
				if(str == null) break;
				sb.append(str).append("\n");
			}
			br.close();
			return sb.toString();
		} catch (IOException e){
			CApp.err("U.loadText()");
		}
		
		return "err! U.loadText()";
	}
	
	static final String loadText(String name, String charset){ return loadText(id(name, "raw"), charset); }
	
	/**
	 * mag is a percent, e.g. mag 150 turns 200 into 300; the multiply happens before the divide to
	 * keep precision.
	 */
	static final int magH(int h){ return (h * CApp.DRAWAREA.mag/100); }
	
	/**
	 * Scales each edge in place, e.g. left 3 at mag 150 gives 450/100 = 4.
	 */
	static final void magRect(Rect rct){
		rct.left	*= CApp.DRAWAREA.mag; rct.left /= 100;
		rct.top		*= CApp.DRAWAREA.mag; rct.top /= 100;
		rct.right	*= CApp.DRAWAREA.mag; rct.right /= 100;
		rct.bottom	*= CApp.DRAWAREA.mag; rct.bottom /= 100;
	}
	
	/**
	 * Right and bottom are inclusive, e.g. l 10 and w 20 at mag 100 give left 10 and right 29.
	 */
	static final void magSetRect(Rect rct, int l, int t, int w, int h){
		rct.left	= (l * CApp.DRAWAREA.mag)/100;
		rct.top		= (t * CApp.DRAWAREA.mag)/100;
		rct.right	= ((w * CApp.DRAWAREA.mag)/100) + rct.left -1;
		rct.bottom	= ((h * CApp.DRAWAREA.mag)/100) + rct.top -1;
	}
	
	static final int magW(int w){ return (w * CApp.DRAWAREA.mag/100); }
	static final int magX(int x){ return (x * CApp.DRAWAREA.mag/100); }
	static final int magY(int y){ return (y * CApp.DRAWAREA.mag/100); }
	
	/**
	 * A null array is written as count 0. Extra "keyGen[i]" entries left from a longer earlier
	 * array stay in storage but are never read, because the count bounds getIntArray.
	 */
	static final void putArray(Editor dst, String keyGen, int[] src){
		int j = (src == null)? 0: src.length;
		dst.putInt(keyGen, j);
		for (int i = 0; i < j; i++){
			dst.putInt(keyGen +"["+i +"]", src[i]);
		}
	}
	
	/**
	 * Stops at the first null, matching createCopy, so the stored count covers only non-null
	 * elements.
	 */
	static final void putArray(Editor dst, String keyGen, String[] src){
		int j = (src == null)? 0: src.length;
		for(int i = 0; i < j; i++){
			if(src[i] == null){
				j = i;
				break;
			}
		}
		dst.putInt(keyGen, j);
		for(int i = 0; i < j; i++){
			dst.putString(keyGen +"["+i +"]", src[i]);
		}
	}
	
	/**
	 * Writes one "key:value" string per entry using the toString of key and value, in iteration
	 * order; getIntHashMap reads it back.
	 */
	static final void putIntHashMap(Editor editor, String keyMap, HashMap map){
		String str;
		Object key;
		
		editor.putInt(keyMap, map.size());
		Iterator it = map.keySet().iterator();
		int i = 0;
		while(it.hasNext()){
			key = it.next();
			str = key +":"+ map.get(key);
			editor.putString(keyMap +"["+i +"]", str);
			i++;
		}
	}
	
	/**
	 * Each value is cast to String, so a map holding other value types throws ClassCastException.
	 */
	static final void putStringHashMap(Editor editor, String keyMap, HashMap map){
		String str;
		Object key;
		
		editor.putInt(keyMap, map.size());
		Iterator it = map.keySet().iterator();
		int i = 0;
		while(it.hasNext()){
			key = it.next();
			str = key +":"+ (String)map.get(key);
			editor.putString(keyMap +"["+i +"]", str);
			i++;
		}
	}
	
	/**
	 * Masking the sign bit keeps the modulo non-negative, giving 0..max inclusive; a max of -1
	 * divides by zero.
	 */
	static final int rnd(int max){
		int n = sRnd.nextInt();
		sRndLastVal = n;
		return ((n & 0x7fffffff) % (max +1));
	}
	
	/**
	 * Gives min..max inclusive, e.g. (3, 6) takes n mod 4, which is 0..3, plus 3 to give 3..6.
	 */
	static final int rnd(int min, int max){
		int n = sRnd.nextInt();
		sRndLastVal = n;
		return ((n & 0x7fffffff) % (max -min +1)) +min;
	}
	
	static final int rndl(){ return sRndLastVal; } // return last rnd value
	/**
	 * Random percent of w, e.g. w 200 with 50..100 gives 100..200.
	 */
	static final int rndw(int w, int min, int max){ return w * rnd(min, max) / 100; }
	
	static final int screenHeight(){
		Display disp = CApp.sApp.getWindow().getWindowManager().getDefaultDisplay();
		return disp.getHeight();
	}
	static final int screenWidth(){
		Display disp = CApp.sApp.getWindow().getWindowManager().getDefaultDisplay();
		return disp.getWidth();
	}
	
	/**
	 * Passing false keeps the screen on by adding FLAG_KEEP_SCREEN_ON; passing true clears it.
	 */
	static final void setDeviceSleep(boolean sleep){
		if(sleep){ CApp.sApp.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ); }
		else{ CApp.sApp.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ); }
	}
	
	/**
	 * Draws imgBelow centred at full opacity, then imgOver centred on top at alpha 0..255. The
	 * canvas is the larger of the two in each axis. Returns null when imgBelow is null.
	 */
	static final Bitmap synthImage(Bitmap imgBelow, Bitmap imgOver, int alpha0to255){
		// A null imgOver becomes a transparent image of the same size, so the result is a copy of
		// imgBelow. The paint alpha is set only after imgBelow is drawn, and the UOffscreen is new
		// on each call, so the alpha does not carry over.
		Bitmap bmp = null;
		
		if(imgBelow != null){
			if(imgOver == null){ imgOver = colorImage(imgBelow.getWidth(), imgBelow.getHeight(), 0x00000000); }
			int w0 = imgBelow.getWidth(), h0 = imgBelow.getHeight();
			int w1 = imgOver.getWidth(), h1 = imgOver.getHeight();
			int w = w0 > w1 ? w0 : w1;
			int h = h0 > h1 ? h0 : h1;
			UOffscreen ofs = new UOffscreen(w, h);
			ofs.cv.drawBitmap(imgBelow, cx(w, w0), cy(h, h0), ofs.pa);
			ofs.pa.setAlpha(alpha0to255);
			ofs.cv.drawBitmap(imgOver, cx(w, w1), cy(h, h1), ofs.pa);
			bmp = ofs.image();
		}
		else{
			if(imgOver != null){ colorImage(imgOver.getWidth(), imgOver.getHeight(), 0x00000000); }
			else{ CApp.warn("U.synthImage(null,null)"); }
		}
		
		return bmp;
	}
	
	/**
	 * Maps a percent to alpha, e.g. 50 gives 127.
	 */
	static final Bitmap synthImagePercent(Bitmap imgBelow, Bitmap imgOver, int magnification0to100){
		return synthImage(imgBelow, imgOver, magnification0to100 * 255/100);
	}
	
	static final void toastLong(String msg)		{ Toast.makeText(CApp.sApp, msg, Toast.LENGTH_LONG).show(); }
	static final void toastShort(String msg)	{ Toast.makeText(CApp.sApp, msg, Toast.LENGTH_SHORT).show(); }
	
	/**
	 * E.g. 300 gives 255 and -4 gives 0.
	 */
	static final int zff(int src){ return ((src >= 0)? ((src <= 255)? src: 255): 0); } // cut-off input value into 0..255
	/**
	 * Steps through 0..range, one step every cycleTime ticks, e.g. acc 25, range 3, cycle 10 gives
	 * (25/10) % 4 = 2.
	 */
	static final int valCycle(int acc, int range, int cycleTime){ return ((acc / cycleTime) % (range +1)); }
	static final int valCycle(int acc, int min, int max, int cycleTime){ return valCycle( acc, (max -min), cycleTime ) +min; }
	/**
	 * Triangle wave between min and max with period 2*(max-min), e.g. min 0, max 4, acc 5: sec 1,
	 * nround 5 >= 4, result 4-1 = 3. If min equals max, the modulo divides by zero.
	 */
	static final int valGoBack(int acc, int min, int max){ int delta = (max -min), sec = acc % delta, nround = acc % (delta *2); return (nround < delta)? (sec +min): (max -sec); }
	/**
	 * Advances val0 to val1, val1 to val2 and anything else to val0; the five-argument form adds
	 * val3 to the chain.
	 */
	static final int valLoop(int val, int val0, int val1, int val2){ return ((val == val0)? val1: ((val == val1)? val2: val0)); }
	static final int valLoop(int val, int val0, int val1, int val2, int val3){ return ((val == val0)? val1: ((val == val1)? val2: ((val == val2)? val3: val0))); }
	
	/**
	 * mag is a percent of the source size; the source is stretched to fill the new bitmap.
	 */
	static final Bitmap zoomImage(Bitmap src, int mag){
		UOffscreen ofs = new UOffscreen( src.getWidth()*mag/100, src.getHeight()*mag/100 );
		ofs.setImageFit(src, 100);
		return ofs.image();
	}
	
	/**
	 * result : cropped image
	 *     x, y, w, h
	 *     magnification (float)
	 *     mag (int)
	 */
	static public final class ResultCrop{
		public int x, y, w, h;
		public float magnification;
		public int mag;
		
		/**
		 * Floats are truncated to int, and mag holds the scale as a percent, e.g. 0.75 gives 75.
		 */
		public ResultCrop(float sx, float sy, float sw, float sh, float s){
			x = (int)sx;
			y = (int)sy;
			w = (int)sw;
			h = (int)sh;
			magnification = s;
			mag = (int)(s*100.0f);
		}
	}
}
