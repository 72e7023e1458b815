package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The folders of the account set in the static field before the start. The cloud services are not
 * part of this code, so the screen shows only the account's name as its title.
 */
public class CloudAccountFolderActivity extends AppCompatActivity {

    public static CloudAccount account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (account != null) {
            setTitle(account.accountName);
        }
    }
}
