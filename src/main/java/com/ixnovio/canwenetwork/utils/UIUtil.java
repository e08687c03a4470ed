/*
 * Applies font assets to TextViews through a typeface cache keyed by CWNFont, makes a view's
 * bitmap background tile, and hands out one shared glow animation. Both caches are static, so
 * loaded typefaces and the animation last as long as the process.
 */
package com.ixnovio.canwenetwork.utils;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ixnovio.canwenetwork.R;

import java.util.Hashtable;

public class UIUtil {

	private static final Hashtable<CWNFont, Typeface> cache = new Hashtable<CWNFont, Typeface>();
	private static Animation mGlowAnim;
	
	/**
	 * Each constant names a file that is read from assets/fonts.
	 */
	public enum CWNFont {
		FUTURA("Futura.ttf"),
		HELVETICA_BOLD("Helvetica Bold.ttf"),
		MUSEO_500_REG("Museo500_Regular.ttf"),
		MUSEO_700_REG("Museo700_Regular.ttf"),
		MUSEO_500_SANS_IT("MuseoSans_500_Italic.ttf"),
		MUSEO_500_SANS("MuseoSans_500.ttf"),
		NEVIS("District_Demi.otf"),
		MUSEO_700_SANS("MuseoSans_700.ttf"),
		MUSEO_900_SANS("MuseoSans_900.ttf");
		
		private String name;
		
		private CWNFont(String name){
			this.name = name;
		}
		
		public String getName(){
			return this.name;
		}
	}
	
	public static void setFont(TextView textView, CWNFont font, Context context) {

		try {
			// The lock covers both the check and the load, so two threads never load the same font
			// at once; a failed load caches nothing and is tried again on the next call.
			synchronized (cache) {
				if (!cache.containsKey(font)) {

					try {
						Typeface tf = Typeface.createFromAsset(context.getAssets(),
								"fonts/" + font.getName());
						cache.put(font, tf);
					} catch (Exception e) {
						Logger.error("", e);
					}
				}
				textView.setTypeface(cache.get(font));
			}
		} catch (Exception e) {
			Logger.error("", e);
		}
	}
	
	public static void fixDivider(View view) {
		Drawable bg = view.getBackground();

		if (bg != null) {
			if (bg instanceof BitmapDrawable) {
				BitmapDrawable bmp = (BitmapDrawable) bg;
				bmp.mutate(); // make sure that we aren't sharing state
				// Repeats the bitmap on both axes instead of stretching it; only BitmapDrawable
				// backgrounds are changed.
				bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}
	}
	
	/**
	 * Every caller gets the same Animation object, which was loaded with the first caller's
	 * context.
	 */
	public static Animation getGlowAnimation(Context context){
		if (mGlowAnim == null) {
			// Load the glow animation once and reuse it
			mGlowAnim = AnimationUtils.loadAnimation(context, R.anim.glow);
		}
		
		return mGlowAnim;
	}

}
