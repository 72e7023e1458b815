package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls;

/**
 * A cloud account that documents can be uploaded to.
 */
public class CloudAccount {

    public String accountName;
}
