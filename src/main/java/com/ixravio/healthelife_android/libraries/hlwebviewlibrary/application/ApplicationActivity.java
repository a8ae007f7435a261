package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's native screens.
 */
public class ApplicationActivity extends AppCompatActivity {
}
