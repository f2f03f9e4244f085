/*
 * Plain data holder for one gesture record, with no logic of its own: each getter and setter reads
 * or writes its field directly.
 */
package ir.fennolin.psp.mana.dao;

/**
 * One recorded touch gesture: its kind, time, screen, the item touched and its start and end
 * points.
 */
public class UserLog {
    /**
     * Boxed, so unlike the other numeric fields it can be null.
     */
    private Long id;
    /**
     * The gesture kind is free text; nothing here limits which values it may take.
     */
    private String hitType;
    /**
     * The time is kept as text, in whatever format the caller sets.
     */
    private String time;
    private String choiceName;
    private String screenName;
    /**
     * The four point fields are primitive floats, so one that is never set reads 0 rather than
     * null.
     */
    private float latStartPoint;
    private float lonStartPoint;
    private float latEndPoint;
    private float lonEndPoint;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHitType() {
        return hitType;
    }

    public void setHitType(String hitType) {
        this.hitType = hitType;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getChoiceName() {
        return choiceName;
    }

    public void setChoiceName(String choiceName) {
        this.choiceName = choiceName;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public float getLatStartPoint() {
        return latStartPoint;
    }

    public void setLatStartPoint(float latStartPoint) {
        this.latStartPoint = latStartPoint;
    }

    public float getLonStartPoint() {
        return lonStartPoint;
    }

    public void setLonStartPoint(float lonStartPoint) {
        this.lonStartPoint = lonStartPoint;
    }

    public float getLatEndPoint() {
        return latEndPoint;
    }

    public void setLatEndPoint(float latEndPoint) {
        this.latEndPoint = latEndPoint;
    }

    public float getLonEndPoint() {
        return lonEndPoint;
    }

    public void setLonEndPoint(float lonEndPoint) {
        this.lonEndPoint = lonEndPoint;
    }
}
