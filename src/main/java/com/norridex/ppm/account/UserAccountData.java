/*
 * Holds the account values returned by the user account request as strings, with a getter and
 * setter for each. Balances default to "0" and the expiry date to "", so any field the response
 * never sets still yields a value. toString prints only the balance and the expiry date.
 */
package com.norridex.ppm.account;

public class UserAccountData {
    private String balance = "0";
    private String expireDate = "";

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("UserAccountData");
        sb.append("{balance='").append(balance).append('\'');
        sb.append(", expireDate='").append(expireDate).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * These defaults hold until a setter runs, and UserAccountActivity saves whatever the getters
     * return as-is.
     */
    private String balance1 = "0";
    private String balance2 = "0";
    private String gameloft = "0";

    public String getBalance1() {
        return balance1;
    }

    public String getBalance2() {
        return balance2;
    }

    public String getGameloft() {
        return gameloft;
    }

    public void setBalance1(String balance1) {
        this.balance1 = balance1;
    }

    public void setBalance2(String balance2) {
        this.balance2 = balance2;
    }

    public void setGameloft(String gameloft) {
        this.gameloft = gameloft;
    }
}
