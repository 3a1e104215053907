/*
 * Starts the rotation animations that turn views between portrait and landscape, loading each one
 * from the app's anim resources.
 */
package com.renlador.lanhaicamera;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class TurnView
{
    /**
     * Only views that are currently VISIBLE are animated, so hidden or gone views keep their
     * previous orientation; a fresh Animation is loaded for each view.
     */
    public static void turnViewToPortrait( Context context, View[] views )
    {
        for( View view : views )
        {
            if( view.getVisibility() == View.VISIBLE )
            {
                // Clearing first stops any animation still running on the view before the new one
                // is attached.
                view.clearAnimation();
                Animation an = AnimationUtils.loadAnimation( context, R.anim.view_turn_portrait );
                view.startAnimation( an );
            }
        }
    }
    
    public static void toPortrait( Context context, View view )
    {
        // Unlike turnViewToPortrait, this animates the view whatever its visibility and uses the
        // separate view_to_portrait resource.
        view.clearAnimation();
        Animation an = AnimationUtils.loadAnimation( context, R.anim.view_to_portrait );
        view.startAnimation( an );
    }
    
    public static void turnViewToLandscape( Context context, View[] views )
    {
        for( View view : views )
        {
            if( view.getVisibility() == View.VISIBLE )
            {
                view.clearAnimation();
                Animation an = AnimationUtils.loadAnimation( context, R.anim.view_turn_landscape );
                view.startAnimation( an );
            }
        }
    }
    
    public static void toLandscape( Context context, View view )
    {
        view.clearAnimation();
        Animation an = AnimationUtils.loadAnimation( context, R.anim.view_to_landscape);
        view.startAnimation( an );
    }
}
