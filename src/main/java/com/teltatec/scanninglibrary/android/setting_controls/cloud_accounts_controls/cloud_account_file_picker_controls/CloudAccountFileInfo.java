package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls;

/**
 * A file or folder in a cloud account.
 */
public class CloudAccountFileInfo {

    public String fileName;
}
