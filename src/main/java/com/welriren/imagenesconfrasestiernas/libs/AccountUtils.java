/*
 * Scans the device's accounts through the system account manager and reports one whose name has
 * the shape of an e-mail address, or null when no account matches.
 */
package com.welriren.imagenesconfrasestiernas.libs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Patterns;

import com.welriren.imagenesconfrasestiernas.base.Application;

public class AccountUtils {


    // Returns the last device account whose name is an e-mail address
    public static String getAccountEmail() {
        // Stays null when the device has no accounts or none of their names match the e-mail
        // pattern.
        String email = null;
        Account[] accounts = AccountManager.get(Application.getContext()).getAccounts();
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                email = account.name;
            }
        }
        return email;
    }
}
