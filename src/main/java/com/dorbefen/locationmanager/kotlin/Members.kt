/*
 * Each class only keeps the Context it is given and adds no methods or state.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context

// Handles on the engine's parts, each made from the application context. BGGeo builds one of each.

class Logger(val context: Context)

class GeofenceManager(val context: Context)

class Sensors(val context: Context)

class App(val context: Context)

class DataStore(val context: Context)

class Authorization(val context: Context)

class DeviceSettings(val context: Context)
