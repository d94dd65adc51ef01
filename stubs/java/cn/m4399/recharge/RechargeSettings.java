/*
 * Stand-in for the recharge library's settings (billing is not rebuilt here): the builder keeps
 * what the game sets, and create() makes it the settings in force.
 */
package cn.m4399.recharge;

public class RechargeSettings {

    static RechargeSettings sSettings;

    boolean debugEnabled;
    String gameName;
    String gameUnion;
    int orientation;
    boolean supportExcess;
    String currencyName;
    int currencyRate;
    boolean consoleGame;
    String afterSalesUrl;

    public static class Builder {
        private final RechargeSettings settings = new RechargeSettings();

        public Builder setDebugEnabled(boolean debugEnabled) {
            settings.debugEnabled = debugEnabled;
            return this;
        }

        public Builder setGameName(String gameName) {
            settings.gameName = gameName;
            return this;
        }

        public Builder setGameUnion(String gameUnion) {
            settings.gameUnion = gameUnion;
            return this;
        }

        public Builder setOrientation(int orientation) {
            settings.orientation = orientation;
            return this;
        }

        public Builder setSupportExcess(boolean supportExcess) {
            settings.supportExcess = supportExcess;
            return this;
        }

        public Builder setGameCurrency(String name, int rate) {
            settings.currencyName = name;
            settings.currencyRate = rate;
            return this;
        }

        public Builder setIsConsoleGame(boolean consoleGame) {
            settings.consoleGame = consoleGame;
            return this;
        }

        public Builder setAfterSalesUrl(String url) {
            settings.afterSalesUrl = url;
            return this;
        }

        public RechargeSettings create() {
            sSettings = settings;
            return settings;
        }
    }
}
