/*
 * A custom view that draws a middle image and two bottom handles, each offset by values a
 * GestureDetector updates while the finger drags. A drag that starts in the top half moves the
 * middle image vertically, and one that starts in the bottom half moves the right handle
 * horizontally. Lifting the finger zeroes every offset and redraws at rest. A listener with two
 * trigger callbacks can be set, and the sliding flags record which half was dragged.
 */
package org.velridex.newrock.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.velridex.newrock.R;

public class LinphoneSlider extends View implements GestureDetector.OnGestureListener {
    
    /**
     * getContext is valid here because field initializers run after the View constructor.
     */
    private GestureDetector mGestures = new GestureDetector(getContext(), this);
    private LinphoneSliderListener mTriggerListener;
    static final private double mCoeff = 0.5;
    private Drawable leftSliderImg =  getResources().getDrawable(R.drawable.slider_left);
    private Drawable  rightSliderImg = getResources().getDrawable(R.drawable.slider_right);
    private Drawable  midSliderImg= getResources().getDrawable(R.drawable.dialer_selected);
    /**
     * Both handles use the left image's size. This relies on leftSliderImg being set on the line
     * above, since field initializers run in order.
     */
    private int slidersHeight = leftSliderImg.getIntrinsicHeight() ;
    private int slidersWidth = leftSliderImg.getIntrinsicWidth() ;
    /**
     * Changed only by the reset in the shown code. It widens the left image and also shifts the
     * right image's top edge in onDraw.
     */
    private int leftSliderX = 0 ;
    /**
     * Grows as the finger moves left; it is subtracted from the right image's left edge.
     */
    private int rightSliderX = 0 ;
    private boolean slidingRightHandle=false;
    private boolean slidingLeftHandle=false;
    /**
     * Updated by bottom-half drags and logged, but onDraw does not read it.
     */
    private int bottomSliderY=0;
    /**
     * The middle image's vertical offset, changed by top-half drags.
     */
    private int topSliderY=0;
    
    public LinphoneSlider(Context context,
            AttributeSet attrs) 
    { 
        super(context, attrs);
    }
    
   protected void onDraw(Canvas canvas) {
       // The middle image fills the centre third and shifts down by topSliderY. For example, in a
       // 300x300 view with topSliderY 20 it spans x 100-200 and y 120-220.
       midSliderImg.setBounds(getWidth() / 3, getHeight() / 3+topSliderY ,getWidth() * 2 / 3, getHeight() * 2 / 3+topSliderY);
       midSliderImg.draw(canvas);
       // With a width of 300, a slidersWidth of 60 and a rightSliderX of 40, the right image spans
       // x 200 to 300. The right edge stays pinned, so the image stretches rather than moving.
       rightSliderImg.setBounds(getWidth() - slidersWidth-rightSliderX,
               getHeight() - slidersHeight+leftSliderX, 
               getWidth(), 
               getHeight());
       rightSliderImg.draw(canvas);
    // Anchored at x 0, with its right edge at slidersWidth + leftSliderX.
    leftSliderImg.setBounds(0, getHeight() - slidersHeight, slidersWidth+leftSliderX, getHeight());
    leftSliderImg.draw(canvas);
    if ((!slidingLeftHandle || !(Math.abs(leftSliderX) >= mCoeff * getWidth())) && slidingRightHandle) {
        getWidth();
    }
    }
    
    public boolean onTouchEvent(MotionEvent event) {
        // Reset the sliders when the finger is lifted
        if (event.getAction() == MotionEvent.ACTION_UP) {
            leftSliderX = 0;
            rightSliderX = 0;
            slidingRightHandle = false;
            slidingLeftHandle = false;
            bottomSliderY = 0;
            topSliderY = 0;
            // invalidate redraws the images at their rest positions.
            invalidate();
        }
        // The detector still receives ACTION_UP after the reset above.
        return mGestures.onTouchEvent(event);
    }
    
    /**
     * Returning true on the down event keeps the detector receiving the rest of the gesture, so
     * onScroll can fire.
     */
    public boolean onDown(MotionEvent e) {
        return true;
    }
    
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {
        // Flings are not consumed.
        return false;
    }
    
    
    @Override
    public void onLongPress(MotionEvent e) {
      
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
           float distanceX, float distanceY) {
       // The gesture's starting point, not the current one, picks the value that moves.
       if (e1.getY() < getHeight() /2 ){
         // distanceY is the previous Y minus the current Y, so subtracting makes topSliderY follow
         // the finger. The float is truncated to int.
         topSliderY -=distanceY;
        // A top-half drag sets slidingLeftHandle even though it moves the middle image.
        slidingLeftHandle = true;
       }else {
         // The right handle follows the finger across, as onDraw places it by rightSliderX.
         bottomSliderY +=distanceY;
         // A finger moving from x 250 to 230 gives a distanceX of 20, so rightSliderX grows by 20
         // and the right image widens to the left.
         rightSliderX += distanceX;
         slidingRightHandle=true;
       }
       
      // Logs the current offsets on every scroll step.
      Log.e("Night", "OnScroll :" +topSliderY +" MotionEvent e1:"+bottomSliderY);
        invalidate();
      // Consuming the scroll keeps the detector sending further steps.
      return true;
    }
    
    
    
    @Override
    public void onShowPress(MotionEvent e) {
      
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps are not consumed.
        return false;
    }
    
    /**
     * The two callbacks a holder of the slider implements to learn which handle fired.
     */
    public interface LinphoneSliderListener {
        public void onRightHandleTriggered();
        public void onLeftHandleTriggered();
    }
    
    public void setIncomingListener(LinphoneSliderListener l) {
        // Replaces any listener set before, and null is stored as given.
        mTriggerListener = l;
    }
    
}
