package com.pellelix.bbm.lib.activities;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON (issue 6): the owner writes the real launcher.
public class MainActivity extends AppCompatActivity {
}
