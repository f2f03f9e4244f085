package ir.fennolin.psp.mana.dao;

import android.content.Context;

/**
 * Opens the app's SQLite database ("mana-db") and holds its DAOs for the whole process.
 */
public class DbManager {
    public static NewRewardDao rewardDao;
    public static NewLevelDao levelDao;
    public static UserLogDao userLogDao;
    public static BillNumberDao billNumberDao;
    public static AccountModelDao accountModelDao;
    private static Context application;

    /**
     * Does its work once for each application object; later calls keep the open database.
     */
    public static synchronized void setupDatabase(Context context) {
        if (application == context.getApplicationContext())
            return;
        application = context.getApplicationContext();
        DaoSession session = new DaoMaster(new DaoMaster.DevOpenHelper(application, "mana-db").getWritableDb()).newSession();
        rewardDao = session.getNewRewardDao();
        levelDao = session.getNewLevelDao();
        userLogDao = session.getUserLogDao();
        billNumberDao = session.getBillNumberDao();
        accountModelDao = session.getAccountModelDao();
    }
}
