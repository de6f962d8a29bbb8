package com.fennerio.fennerio;

import android.support.v7.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
}
