package com.midazo.starwin

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity()
