package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class FacadeTest extends SdkTestBase {

    @Test
    public void resultMessagesForKnownAndUnknownCodes() {
        assertEquals("登录成功", OperateCenter.getResultMsg(16));
        assertEquals("未知情况", OperateCenter.getResultMsg(12345));
        assertEquals("2.1.0.0 beta", OperateCenter.getVersion());
        assertEquals("1.0.0.2 beta", SingleOperateCenter.getVersion());
    }

    @Test
    public void destroyReleasesTheSingleton() {
        initOnline("40027");
        OperateCenter first = OperateCenter.getInstance();
        first.destroy();
        assertNotSame(first, OperateCenter.getInstance());
    }
}
