package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The cloud account settings. The cloud services are not part of this code, so the screen shows
 * only its title.
 */
public class CloudAccountActivity extends AppCompatActivity {
}
