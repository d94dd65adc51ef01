/*
 * Keeps a short, most-recent-first list of account strings in one persisted property, stored
 * comma-joined and read back by splitting on commas. Callers take the shared instance from
 * getInstance and must call init with a Context first, because every read and write goes through
 * the property store that init creates. addAccount moves the given account to the front and trims
 * the list to MOST_NUM. removeAccount rewrites the list without the given account.
 */
package cn.m4399.operate.provider;

import android.content.Context;

import cn.m4399.recharge.utils.common.PropertyUtils;

/**
 * <strong>帐户信息提供者，负责帐户信息存储和读取。</strong>
 * 
 */
public class AccountProvider {

    /** SharedPreferences Key */
    private static final String ACCOUNT_KEY = "accounts";
    /** 最多存储帐号个数 */
    public static final int MOST_NUM = 5;

    private static AccountProvider mInstance;

    /**
     * Null until init runs; each init call replaces it with a new store.
     */
    private PropertyUtils mPropUtils;

    /**
     * Do NOT instantiate this object.
     */
    private AccountProvider() {

    }

    /**
     * Get AccountProvider instance.
     * 
     * @return AccountProvider
     */
    public static AccountProvider getInstance() {
        // The null check and the creation both run under the class lock, so concurrent first calls
        // still share one instance.
        synchronized (AccountProvider.class) {
            if (mInstance == null) {
                mInstance = new AccountProvider();
            }
        }
        return mInstance;
    }

    /**
     * Returns this so setup can be chained as getInstance().init(context).
     */
    public AccountProvider init(Context appContext) {
        mPropUtils = new PropertyUtils(appContext, "ope_sdk", ACCOUNT_KEY);
        return this;
    }

    /**
     * Starts from the new account and appends each stored one that differs from it, until four
     * others are added. Stored a,b,c,d,e plus c gives c,a,b,d,e; plus f gives f,a,b,c,d, dropping
     * e. With nothing stored, the account is saved alone.
     */
    public void addAccount(String newAccount) {
        String[] accounts = getAccounts();
        if (accounts == null) {
            setAccounts(newAccount);
            return;
        }

        int counts = 0;
        String newAccountString = newAccount;
        for (int i = 0; i < accounts.length; i++) {
            if (!newAccount.equals(accounts[i])) {
                if (counts < MOST_NUM - 1) {
                    newAccountString = newAccountString + "," + accounts[i];
                    counts++;
                } else {
                    break;
                }
            }
        }
        setAccounts(newAccountString);
    }

    /**
     * 删除帐号
     * 
     * @param account
     *            被删除的帐号
     * @return 如果删除成功，返回 true，否则返回 false
     */
    public boolean removeAccount(String account) {
        String[] accounts = getAccounts();
        if (accounts == null) {
            // 没有帐号
            return false;
        }

        int found = -1;
        String newAccounString = "";
        for (int i = 0; i < accounts.length; i++) {
            if (account.equals(accounts[i])) {
                found = i;
            } else {
                if (newAccounString.length() != 0) {
                    newAccounString = newAccounString + "," + accounts[i];
                } else {
                    newAccounString = accounts[i];
                }
            }
        }
        // Writes even when nothing matched. Removing the only account stores an empty string,
        // which getAccounts then splits into one empty entry rather than returning null.
        setAccounts(newAccounString);
        // 有找到，说明删除成功
        return found != -1;
    }

    /**
     * 写入存储帐号的配置文件，逗号分隔
     * 
     * @param accounts
     *            需要要写入存储的帐号
     */
    private void setAccounts(String accounts) {
        mPropUtils.setProperty(ACCOUNT_KEY, accounts);
    }

    /**
     * 从配置文件中获取存储帐号
     * 
     * @return accounts
     */
    public String[] getAccounts() {
        String accountsString = mPropUtils.getProperty(ACCOUNT_KEY, null);
        if (accountsString == null) {
            return null;
        }
        return accountsString.split(",");
    }

    /**
     * 从配置文件中获取并返回字符串格式保存的帐号，逗号分隔。
     * 
     * @return accountString
     * 
     */
    public String getAccountsString() {
        return mPropUtils.getProperty(ACCOUNT_KEY);
    }

}
