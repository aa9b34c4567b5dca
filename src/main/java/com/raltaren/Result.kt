/*
 * An empty AppCompatActivity; registration and the splash open it for status "0".
 */
package com.raltaren

import androidx.appcompat.app.AppCompatActivity

class Result : AppCompatActivity()
