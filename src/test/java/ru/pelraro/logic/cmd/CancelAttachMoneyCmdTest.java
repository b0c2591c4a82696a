/*
 * Tests CancelAttachMoneyCmd against money transfers registered on the server. AttachMoney rows in
 * TO_CANCEL are sent for cancellation and marked CANCELED, while ATTACHED rows are left alone. A
 * run reports ERROR if any cancellation fails, and a second run after the failure is cleared picks
 * up the row left behind. states() lists the row states in id order.
 */
package ru.pelraro.logic.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import mailserver.MoneyRoutes;
import ru.pelraro.ServerRule;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.mailbox.cmd.CommandStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.data.entities.AttachMoney.State.ATTACHED;
import static ru.pelraro.data.entities.AttachMoney.State.TO_CANCEL;

@RunWith(RobolectricTestRunner.class)
public class CancelAttachMoneyCmdTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Dao<AttachMoney, Integer> dao = MailContentProvider.getDao(context, AttachMoney.class);

    @Test
    public void cancelsTransfersToCancelAndFailsTheRunOnAServerError() throws Exception {
        rule.signedIn("a@b.ru");
        MoneyRoutes.Transfer failing = MoneyRoutes.addTransfer(rule.server, "a@b.ru", "t1");
        // The server answers the cancellation of t1 with status 500.
        failing.failure = 500;
        MoneyRoutes.Transfer known = MoneyRoutes.addTransfer(rule.server, "a@b.ru", "t2");
        dao.create(new AttachMoney("t1", "a@b.ru", TO_CANCEL));
        dao.create(new AttachMoney("t2", "a@b.ru", TO_CANCEL));
        dao.create(new AttachMoney("t3", "a@b.ru", TO_CANCEL));
        dao.create(new AttachMoney("t5", "a@b.ru", ATTACHED));

        // t1 fails first; the later successes and the unknown t3 (BAD_REQUEST) don't make the run OK.
        assertTrue(run() instanceof CommandStatus.ERROR);
        // t1 stays TO_CANCEL for the next run, while t3, unknown to the server, is still marked
        // CANCELED.
        assertEquals("[TO_CANCEL, CANCELED, CANCELED, ATTACHED]", states());
        assertTrue(known.cancelled);

        // No mailbox for gone@b.ru: marked without a request (which the server would refuse).
        failing.failure = 0;
        dao.create(new AttachMoney("t4", "gone@b.ru", TO_CANCEL));
        assertTrue(run() instanceof CommandStatus.OK);
        assertEquals("[CANCELED, CANCELED, CANCELED, ATTACHED, CANCELED]", states());
        // The retry of t1 reached the server.
        assertTrue(failing.cancelled);
    }

    private Object run() throws Exception {
        return ServerRule.await(new CancelAttachMoneyCmd(context).execute(ArbiterProvider.getArbiter(context)));
    }

    private String states() throws Exception {
        List<AttachMoney.State> states = new ArrayList<>();
        // Ordering by id gives insertion order, which the expected lists follow.
        for (AttachMoney attach : dao.queryBuilder().orderBy("id", true).query()) {
            states.add(attach.getState());
        }
        return states.toString();
    }
}
