/*
 * Bare Application subclass that adds no behavior to the default Application.
 */
package com.gartelix.cps

import android.app.Application

class GameBoxApp : Application()
