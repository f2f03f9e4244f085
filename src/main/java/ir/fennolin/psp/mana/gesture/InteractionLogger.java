/*
 * Gesture listener that writes taps, scrolls, long presses and flings on one view as UserLog rows
 * through DbManager.userLogDao. Each row gets the gesture kind, a timestamp, the screen name given
 * to the constructor, and a choice name looked up in ViewData.viewDataItemsMap by the view's id.
 * setView must be called before gestures arrive, since every logging handler reads the view.
 * onDown tags each touch sequence so that a scroll is logged only once per touch.
 */
package ir.fennolin.psp.mana.gesture;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.dao.UserLog;
import ir.fennolin.psp.mana.data.ViewData;
import ir.fennolin.psp.mana.util.DateFormatter;
import ir.fennolin.psp.mana.util.RandomCodeGenerator;

// Records gestures on a view into the local user log
public class InteractionLogger extends GestureDetector.SimpleOnGestureListener {

    private final String screenName;
    private View view;

    public void setView(View view) {
        this.view = view;
    }

    private String lastScrollTime = "";
    /**
     * Set on every onDown, and null until the first touch-down.
     */
    private String downTime;

    public InteractionLogger(String screenName) {

        this.screenName = screenName;

    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The random code serves as an identity for the current touch sequence; onScroll compares
        // it with lastScrollTime instead of using a real time.
        downTime = RandomCodeGenerator.generateRandomCode();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.d("InteractionLogger", "onShowPress");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        UserLog userLog = new UserLog();
        userLog.setHitType("SingleTapUp");
        userLog.setTime(DateFormatter.formatCurrentDate("yyyy/MM/dd-HH:mm:ss"));
        userLog.setChoiceName(ViewData.viewDataItemsMap.get(view.getId()));
        userLog.setScreenName(screenName);
        // The X coordinate goes into the lat field and Y into the lon field.
        userLog.setLatStartPoint(e.getX());
        userLog.setLonStartPoint(e.getY());
        DbManager.userLogDao.insert(userLog);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (lastScrollTime != null && (!lastScrollTime.equals(downTime))) { // log only one scroll per touch-down

            UserLog userLog = new UserLog();
            userLog.setHitType("Scroll");
            userLog.setTime(DateFormatter.formatCurrentDate("yyyy/MM/dd-HH:mm:ss"));
            userLog.setChoiceName(ViewData.viewDataItemsMap.get(view.getId()));
            userLog.setScreenName(screenName);
            userLog.setLatStartPoint(e1.getX());
            userLog.setLonStartPoint(e1.getY());
            userLog.setLatEndPoint(e2.getX());
            userLog.setLonEndPoint(e2.getY());
            DbManager.userLogDao.insert(userLog);

            Log.d("InteractionLogger", "onScroll " + screenName);
            // Remembering this touch's code makes any further onScroll calls of the same gesture
            // skip logging.
            lastScrollTime = downTime;
        }
        // GestureDetector passes the previous Y minus the current Y, so a finger moving down 30 px
        // between events gives -30 and returns true, while -10 returns false.
        return distanceY < -25; //when list scrolled down
    }

    @Override
    public void onLongPress(final MotionEvent e) {
        UserLog userLog = new UserLog();
        userLog.setHitType("LongPress");
        userLog.setScreenName(screenName);
        userLog.setTime(DateFormatter.formatCurrentDate("yyyy/MM/dd-HH:mm:ss"));
        userLog.setChoiceName(ViewData.viewDataItemsMap.get(view.getId()));
        userLog.setLatStartPoint(e.getX());
        userLog.setLonStartPoint(e.getY());
        DbManager.userLogDao.insert(userLog);
        Log.d("InteractionLogger", "onLongPress " + screenName);
        e.setAction(MotionEvent.ACTION_UP);//again send ACTION_UP when GestureDetector pass LongPress Touch.
        view.dispatchTouchEvent(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        UserLog userLog = new UserLog();
        userLog.setHitType("FlingSwipe");
        userLog.setScreenName(screenName);
        userLog.setTime(DateFormatter.formatCurrentDate("yyyy/MM/dd-HH:mm:ss"));
        userLog.setChoiceName(ViewData.viewDataItemsMap.get(view.getId()));
        userLog.setLatStartPoint(e1.getX());
        userLog.setLonStartPoint(e1.getY());
        userLog.setLatEndPoint(e2.getX());
        userLog.setLonEndPoint(e2.getY());
        DbManager.userLogDao.insert(userLog);
        Log.d("InteractionLogger", "onFling");
        // Returns false, so GestureDetector.onTouchEvent reports the fling as not handled.
        return false;
    }

    @Override
    public boolean onContextClick(MotionEvent e) {
        // Context clicks are consumed without being logged.
        return true;
    }


}
