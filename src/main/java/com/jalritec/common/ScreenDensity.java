/*
 * Caches display density in static fields for dpToPx; an instance must be constructed first, or
 * dpToPx returns 0.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

public class ScreenDensity {
	private static final String TAG = ScreenDensity.class.getSimpleName();
	
	private static float density = 0f;
    private static float densityDpi = 0f;
    
    private static DisplayMetrics displayMetrics = null;
    
    public ScreenDensity(Context ctx){
    	
        super();
        displayMetrics = new DisplayMetrics();
        displayMetrics = ctx.getApplicationContext().getResources().getDisplayMetrics();
        setDensityDpi(displayMetrics.densityDpi);
        // densityDpi is a float, so 480 dpi gives 3.0.
        density = getDensityDpi()/160;
        Log.i(TAG, toString());

    }

    public static float getDensityDpi() {
        return densityDpi;
    }
	
    public static void setDensityDpi(float densityDpi) {
        ScreenDensity.densityDpi = densityDpi ;
    }
    
    /**
     *   convert dp to px
     */
    public static int  dpToPx(float dp){
    	
    	// Adding 0.5 before truncating rounds positive results: 3 dp at density 1.5 gives 5.
    	return (int)(density * dp + 0.5f);
    	
    }
   
    @Override
    public String toString() {
        return " dmDensityDpi:" + densityDpi ;
    }
}
