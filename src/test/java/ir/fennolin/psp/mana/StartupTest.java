/*
 * Checks that the manifest starts PrjApplication, that PrjApplication.getAppContext returns that
 * same instance, and that calling DbManager.setupDatabase again leaves a working database that
 * stores and returns a bill row.
 */
package ir.fennolin.psp.mana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ir.fennolin.psp.mana.application.PrjApplication;
import ir.fennolin.psp.mana.dao.BillNumber;
import ir.fennolin.psp.mana.dao.DbManager;

public class StartupTest extends AppTestCase {
    @Test
    public void applicationStartsFromTheManifestAndItsDatabaseKeepsRows() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PrjApplication);
        assertSame(RuntimeEnvironment.getApplication(), PrjApplication.getAppContext());
        // A second setup, as TransactionHistoryFragment does, keeps the open database.
        DbManager.setupDatabase(RuntimeEnvironment.getApplication());
        BillNumber bill = new BillNumber();
        bill.setBillid("1234567890123");
        DbManager.billNumberDao.insert(bill);
        // get(0) takes the first row, so it expects no earlier bill in this test's database.
        assertEquals("1234567890123", DbManager.billNumberDao.loadAll().get(0).getBillid());
    }
}
