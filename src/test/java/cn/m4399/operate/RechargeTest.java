/*
 * Drives recharges end to end through the SDK and checks the code and message each recharge
 * listener gets. The online test logs in with the SdkTestBase helpers and recharges. It then logs
 * out and recharges again to see the refusal without a session. The console tests build a config
 * and register a listener through initConsole, then reach into SingleOperateCenter's private
 * recharge helper by reflection to wait until its pay center is ready. Every listener appends to
 * the shared calls list, and each assertion reads that list as text; unpaid resets
 * RechargeCenter's paid answer after every test so a paid answer cannot carry into the next one.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeOrder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class RechargeTest extends SdkTestBase {

    /**
     * Listener results in arrival order: "code:message" for online recharges, and "deliver" or
     * "finished <code>" for console ones. It is cleared between steps so the next await waits for
     * a new entry.
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void unpaid() {
        RechargeCenter.answerPaid(false);
    }

    @Test
    public void onlineRechargeFetchesATokenAndGetsTheUnpaidAnswer() throws Exception {
        initOnline("40027");
        login("tester", "123456");
        OperateCenter.getInstance().recharge(game, "10", "mark-1", "元宝",
                (first, code, msg) -> calls.add(code + ":" + msg));
        // The recharge answer is delivered on the main looper, so the looper is run until the
        // listener has added something.
        await("recharge", () -> !calls.isEmpty());
        assertEquals("2:支付失败", calls.get(0));

        OperateCenter.getInstance().logout(null);
        // Without clearing, the await below would pass at once on the first recharge's entry.
        calls.clear();
        OperateCenter.getInstance().recharge(game, "10", "mark-2", "元宝",
                (first, code, msg) -> calls.add(code + ":" + msg));
        await("recharge without a session", () -> !calls.isEmpty());
        assertEquals("68:充值失败，无法获取充值凭证", calls.get(0));
    }

    private void initConsole() {
        SingleOperateCenter.getInstance().init(game, new SingleOperateCenter.SingleRechargeListener() {
            @Override
            public void onRechargeFinished(int resultCode, String extInfo) {
                calls.add("finished " + resultCode);
            }

            @Override
            public boolean notifyDeliverGoods(boolean isFirstRecharge, RechargeOrder order) {
                assertNotNull(order);
                // Recorded before "finished", and the paid case checks that order.
                calls.add("deliver");
                return true;
            }
        });
    }

    @Test
    public void consoleInitFetchesTheConfigAndReadiesThePayCenter() throws Exception {
        new OperateCenterConfig.Builder(game).setGameKey("40027").build();
        initConsole();
        await("console config", () -> "c40027".equals(SDKEnvironment.getInstance().getGameInfo().getClientId()));
        assertTrue(OperateCenterConfig.getConfig().isConsoleGame());
        // mRechargeHelper and its mInited flag are private, so reflection reaches them; the helper
        // field's declared type is the class mInited is looked up in.
        java.lang.reflect.Field helper = SingleOperateCenter.class.getDeclaredField("mRechargeHelper");
        helper.setAccessible(true);
        java.lang.reflect.Field inited = helper.getType().getDeclaredField("mInited");
        inited.setAccessible(true);
        Object rechargeHelper = helper.get(SingleOperateCenter.getInstance());
        await("pay center", () -> {
            try {
                return inited.getBoolean(rechargeHelper);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void consoleRechargeIsUnpaidUnlessBillingAnswersPaid() {
        new OperateCenterConfig.Builder(game).setGameKey("40027").build();
        initConsole();
        // With billing left unpaid, only the finish callback fires, with code 2 and no deliver
        // entry.
        SingleOperateCenter.getInstance().recharge(game, "6", "金币");
        await("console recharge", () -> !calls.isEmpty());
        assertEquals("[finished 2]", calls.toString());

        calls.clear();
        RechargeCenter.answerPaid(true);
        SingleOperateCenter.getInstance().recharge(game, "6", "金币");
        // A paid answer gives two entries, deliver first and then finished 0, so the wait is for a
        // count of two.
        await("paid recharge", () -> calls.size() == 2);
        assertEquals("[deliver, finished 0]", calls.toString());
    }
}
