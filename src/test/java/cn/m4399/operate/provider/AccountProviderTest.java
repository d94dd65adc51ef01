/*
 * Checks AccountProvider's list of remembered account names. It keeps at most five, newest first,
 * and moves a re-added name to the front. Removing a name reports whether it was there. Both tests
 * take the shared singleton and expect an empty store at their start.
 */
package cn.m4399.operate.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.SdkTestBase;

import org.junit.Test;

public class AccountProviderTest extends SdkTestBase {

    @Test
    public void keepsFiveNewestFirstWithoutRepeats() {
        AccountProvider accounts = AccountProvider.getInstance().init(game.getApplicationContext());
        assertNull(accounts.getAccounts());
        // Six adds against a limit of five, so "a", the oldest, drops out.
        for (String name : new String[] {"a", "b", "c", "d", "e", "f"}) {
            accounts.addAccount(name);
        }
        assertArrayEquals(new String[] {"f", "e", "d", "c", "b"}, accounts.getAccounts());
        // Re-adding "c" moves it to the front instead of repeating it, and the count stays at
        // five.
        accounts.addAccount("c");
        assertArrayEquals(new String[] {"c", "f", "e", "d", "b"}, accounts.getAccounts());
    }

    @Test
    public void removeDropsTheAccountAndReportsWhetherItWasThere() {
        AccountProvider accounts = AccountProvider.getInstance().init(game.getApplicationContext());
        assertFalse(accounts.removeAccount("a"));
        accounts.addAccount("a");
        accounts.addAccount("b");
        assertTrue(accounts.removeAccount("a"));
        assertFalse(accounts.removeAccount("a"));
        assertArrayEquals(new String[] {"b"}, accounts.getAccounts());
        assertTrue(accounts.removeAccount("b"));
        // Removing the last name leaves an array holding one empty string. That differs from the
        // null of a never-used store in the other test.
        assertArrayEquals(new String[] {""}, accounts.getAccounts());
    }
}
