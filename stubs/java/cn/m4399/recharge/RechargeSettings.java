/*
 * Stand-in for the recharge library's settings. Billing is not rebuilt here, so the stand-in
 * keeps none of the values; create() only marks that the game has made its settings.
 */
package cn.m4399.recharge;

public class RechargeSettings {

    static RechargeSettings sSettings;

    public static class Builder {

        public Builder setDebugEnabled(boolean debugEnabled) {
            return this;
        }

        public Builder setGameName(String gameName) {
            return this;
        }

        public Builder setGameUnion(String gameUnion) {
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setSupportExcess(boolean supportExcess) {
            return this;
        }

        public Builder setGameCurrency(String name, int rate) {
            return this;
        }

        public Builder setIsConsoleGame(boolean consoleGame) {
            return this;
        }

        public Builder setAfterSalesUrl(String url) {
            return this;
        }

        public RechargeSettings create() {
            sSettings = new RechargeSettings();
            return sSettings;
        }
    }
}
