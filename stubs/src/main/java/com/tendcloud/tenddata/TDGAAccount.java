/*
 * Keeps the account fields in memory and only logs them after each setter call. The real SDK
 * reports them.
 */
package com.tendcloud.tenddata;

import android.util.Log;

/**
 * Stand-in for the TalkingData SDK's player account: keeps its fields and logs them each time
 * one is set.
 */
public class TDGAAccount {
    public enum AccountType { REGISTERED, TYPE1 }

    private final String accountId;
    private String accountName;
    private String gameServer;
    private int level;
    private AccountType accountType = AccountType.REGISTERED;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        TDGAAccount account = new TDGAAccount(accountId);
        account.log();
        return account;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
        log();
    }

    public void setGameServer(String gameServer) {
        this.gameServer = gameServer;
        log();
    }

    public void setLevel(int level) {
        this.level = level;
        log();
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
        log();
    }

    private void log() {
        Log.i(TalkingDataGA.TAG, "account " + accountId + " name=" + accountName + " server=" + gameServer
                + " level=" + level + " type=" + accountType);
    }
}
