/*
 * Builds fresh Android Animation objects for view transitions: fades, center scales, slides across
 * the parent and a button bounce. Every animation except the bounce takes its duration from
 * getViewFlipSpeed. All four slides also take their easing from getInterpolator, and both helpers
 * read the same static Constants.interpolatorType. As a result, a single setting chooses both the
 * easing curve and the timing of each slide. Each call returns a new instance, so callers can
 * start several at once without sharing state.
 */
package com.meldenor.a.v5.animations;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.meldenor.a.v5.utils.Constants;

public class MeldenorAnimations {

	/**
	 * Moves the view vertically from 20% of its own height above its spot back down to it, easing
	 * with a bounce; a 50px button starts 10px up. Android treats repeat as extra plays, so 0
	 * plays once and Animation.INFINITE loops.
	 */
	public static Animation buttonBounceAnimation(int repeat, long duration) {

		Animation buttonBounce = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.2f, Animation.RELATIVE_TO_SELF, 0);
        buttonBounce.setInterpolator(new BounceInterpolator());
        buttonBounce.setRepeatCount(repeat);             
        buttonBounce.setDuration(duration);

        return buttonBounce;
        
	}
	
    public static Animation fadeInAnimation() {
        // Alpha runs 0 to 1 linearly; fadeOutAnimation is the exact reverse, and both share the
        // flip duration.
        Animation fadeIn = new AlphaAnimation(0.00f, 1.00f);
        fadeIn.setDuration(getViewFlipSpeed());
        fadeIn.setInterpolator(new LinearInterpolator());

        return fadeIn;
        
    }

    public static Animation fadeOutAnimation() {
        Animation fadeOut = new AlphaAnimation(1.00f, 0.00f);
        fadeOut.setDuration(getViewFlipSpeed());
        fadeOut.setInterpolator(new LinearInterpolator());
        
        return fadeOut;
    }
    
    public static Animation shrinkToMiddleAnimation() {
        // The pivot at 0.5 of the view's own size keeps the center fixed while both axes collapse
        // to zero; accelerating makes it speed up toward the vanish point.
        Animation shrinkToMiddle = new ScaleAnimation(1.00f, 0.00f, 1.00f, 0.00f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrinkToMiddle.setDuration(getViewFlipSpeed());
        shrinkToMiddle.setInterpolator(new AccelerateInterpolator());
        
        return shrinkToMiddle;
    }
    
    public static Animation growFromMiddleAnimation() {
        // Mirror of shrinkToMiddleAnimation: scales out from the center and decelerates to rest at
        // full size.
        Animation growFromMiddle = new ScaleAnimation(0.00f, 1.00f, 0.00f, 1.00f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        growFromMiddle.setDuration(getViewFlipSpeed());
        growFromMiddle.setInterpolator(new DecelerateInterpolator());

        
        return growFromMiddle;
    }

	public static Animation inFromRightAnimation() {
		
		// RELATIVE_TO_PARENT values are fractions of the parent's size, so +1 starts the view one
		// full parent width to the right; in a 720px-wide parent it begins 720px right and slides
		// to 0.
		Animation inFromRight = new TranslateAnimation(
	        Animation.RELATIVE_TO_PARENT,  +1.00f, Animation.RELATIVE_TO_PARENT,  0.00f,
	        Animation.RELATIVE_TO_PARENT,  0.00f,  Animation.RELATIVE_TO_PARENT,  0.00f
	    );
		inFromRight.setDuration(getViewFlipSpeed());
		inFromRight.setInterpolator(getInterpolator());

		return inFromRight;
	}

	public static Animation outToLeftAnimation() {
		// Ends one parent width to the left, fully off screen; paired with inFromRightAnimation it
		// pushes content leftward.
		Animation outtoLeft = new TranslateAnimation(
	        Animation.RELATIVE_TO_PARENT,  0.00f, Animation.RELATIVE_TO_PARENT, -1.00f,
	        Animation.RELATIVE_TO_PARENT,  0.00f, Animation.RELATIVE_TO_PARENT,  0.00f
	    );
		outtoLeft.setDuration(getViewFlipSpeed());
		outtoLeft.setInterpolator(getInterpolator());
		
		return outtoLeft;
	}

	public static Animation inFromLeftAnimation() {
		// Starts one parent width to the left and slides to its resting spot.
		Animation inFromLeft = new TranslateAnimation(
		        Animation.RELATIVE_TO_PARENT,  -1.00f, Animation.RELATIVE_TO_PARENT,  0.00f,
		        Animation.RELATIVE_TO_PARENT,  0.00f,  Animation.RELATIVE_TO_PARENT,  0.00f
		    );
		inFromLeft.setDuration(getViewFlipSpeed());
		inFromLeft.setInterpolator(getInterpolator());
		
		return inFromLeft;
	}

	public static Animation outToRightAnimation() {
	    // Slides from its spot to one parent width right, off screen.
	    Animation outtoRight = new TranslateAnimation(
	        Animation.RELATIVE_TO_PARENT,  0.00f, Animation.RELATIVE_TO_PARENT,  +1.00f,
	        Animation.RELATIVE_TO_PARENT,  0.00f, Animation.RELATIVE_TO_PARENT,  0.00f
	    );
	    outtoRight.setDuration(getViewFlipSpeed());
	    outtoRight.setInterpolator(getInterpolator());
	    
	    return outtoRight;
	}
	
	public static Animation inFromBottomAnimation() {
        // Starts one parent height below and rises into place; only the Y values change.
        Animation inFromBottom = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.00f,  Animation.RELATIVE_TO_PARENT,  0.00f,
                Animation.RELATIVE_TO_PARENT,  1.00f,  Animation.RELATIVE_TO_PARENT,  0.00f
            );
        inFromBottom.setDuration(getViewFlipSpeed());
        inFromBottom.setInterpolator(getInterpolator());
        
        return inFromBottom;
	}
	
	public static Animation outToTopAnimation() {
        // Moves up by one full parent height, ending above the parent's top edge.
        Animation outtoTop = new TranslateAnimation(
	        Animation.RELATIVE_TO_PARENT,  0.00f, Animation.RELATIVE_TO_PARENT,  0.00f, 
	        Animation.RELATIVE_TO_PARENT,  0.00f, Animation.RELATIVE_TO_PARENT,  -1.00f
	    );
        outtoTop.setDuration(getViewFlipSpeed());
        outtoTop.setInterpolator(getInterpolator());
        
        return outtoTop;
	}

	private static Interpolator getInterpolator() {
		
		BaseInterpolator interpolator;
		
        // Values 0 to 6 each choose an easing curve; any other value falls back to accelerate, the
        // same curve as 0.
        switch (Constants.interpolatorType) {
            
            case 0:
                interpolator = new AccelerateInterpolator();
                break;
                
            case 1:
                interpolator = new DecelerateInterpolator();
                break;
            
            case 2:
                interpolator = new AccelerateDecelerateInterpolator();
                break;
            
            case 3:
                interpolator = new AnticipateInterpolator();
                break;
                
            case 4:
                interpolator = new OvershootInterpolator();
                break;
                
            case 5:
                interpolator = new AnticipateOvershootInterpolator();
                break;
            
            case 6:
                interpolator = new BounceInterpolator();
                break;
                
            default:
                interpolator = new AccelerateInterpolator();
                break;
        }
        
        return interpolator;
	}

	private static int getViewFlipSpeed() {
		// Reuses interpolatorType as an array index, so each easing choice has its own duration:
		// type 4 selects overshoot and viewFlipSpeedMS[4]. Unlike the switch there is no fallback,
		// so the type must be a valid index into viewFlipSpeedMS.
		return Constants.viewFlipSpeedMS[Constants.interpolatorType];
	}
	
}
