package com.midazo.starwin

import androidx.appcompat.app.AppCompatActivity

class RegisterActivity : AppCompatActivity()
